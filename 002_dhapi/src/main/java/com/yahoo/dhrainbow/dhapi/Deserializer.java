/*
 * Decodes serialized events from byte buffers. parseFixedHeader checks and consumes the leading
 * version and length. deserializeAvroHeader reads the Avro header into a Record, and
 * deserializeRecord then reads the body with the schema found from that header. The decoder and
 * input stream are reused across calls, so the body has to be read right after the header from the
 * same buffer, and one instance must not be shared between threads.
 */
package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.ByteBufferInputStream;
import com.yahoo.dhrainbow.util.Konstants;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryDecoder;
import org.apache.avro.io.DecoderFactory;

/**
 * @brief Not a thread-safe implementation
 */
public class Deserializer {

	private final DecoderFactory dfactory;
	/**
	 * The decoder is passed back into directBinaryDecoder on each call so it can be reused, and
	 * the body read depends on it still being positioned just past the header.
	 */
	private BinaryDecoder decoder = null;
	private final GenericDatumReader<GenericRecord> rheader;
	private final GenericDatumReader<Object> rdata;
	private final ByteBufferInputStream inStream;
	private final SchemaCache sc;

	public Deserializer() throws IOException {
		this.dfactory = new DecoderFactory();
		this.rheader = new GenericDatumReader<GenericRecord>(Record.HEADERSCHEMA);
		this.rdata = new GenericDatumReader<Object>();
		this.inStream = new ByteBufferInputStream();
		this.sc = SchemaCache.getInstance();
	}

	public Record deserializeAvroHeader(ByteBuffer buf, Record rec) throws DataSerializationException {
		try {
			inStream.set(buf);
			// A null record is replaced by a fresh AvroEventRecord, which the caller gets back as
			// the return value.
			if (rec == null) {
				rec = new AvroEventRecord();
			}
			decoder = dfactory.directBinaryDecoder(inStream, decoder);
			rec.header = rheader.read(rec.header, decoder);
			return rec;
		} catch (Exception e) {
			throw new DataSerializationException("Couldn't deserialize header", e);
		}
	}

	public void deserializeRecord(ByteBuffer buf, Record rec) throws BadEventTypeVersionException, DataSerializationException, IOException {
		deserializeRecordHelper(buf, rec, null);
	}

	public void deserializeRecord(ByteBuffer buf, Record rec, Schema readerSchema) throws BadEventTypeVersionException, DataSerializationException, IOException {
		deserializeRecordHelper(buf, rec, readerSchema);
		rec.setEventTypeAndSchemaVersion(readerSchema);
	}

	private void deserializeRecordHelper(ByteBuffer buf, Record rec, Schema readerSchema)
		throws BadEventTypeVersionException, DataSerializationException, IOException
	{
		deserializeAvroHeader(buf, rec);

		// Both lookups use the type and version from the header just read; with no reader schema
		// given, the reader and writer schemas are the same.
		if (readerSchema == null) {
			readerSchema = rec.lookupSchema(sc);
		}
		Schema dataSchema = rec.lookupSchema(sc);

		try {
			// The writer schema decodes the bytes, and the expected schema lets Avro resolve them
			// into the reader's shape, for example by dropping fields the reader lacks.
			rdata.setSchema(dataSchema.getAvroSchema());
			rdata.setExpected(readerSchema.getAvroSchema());
			Object avroObject = rdata.read(null, decoder);
			// dataSchema is set before setData because EventRecord.setData checks the incoming
			// record's schema against it.
			rec.dataSchema = readerSchema;
			rec.setData(avroObject);
		} catch (Exception e) {
			throw new DataSerializationException("Couldn't deserialize body", e);
		}
	}

	/**
	 * Reads the version short and then the length int, moving the buffer's position past both, so
	 * decoding continues from the new position.
	 */
	public static FixedHeader parseFixedHeader(ByteBuffer buf) throws DataSerializationException {
		if (buf.remaining() < Serializer.FIXED_HEADER_SIZE) {
			throw new DataSerializationException("Buffer is too small to contain header");
		}
		short version = buf.getShort();
		if (!(version == Konstants.AVRO_EVENT_RECORD_VERSION || version == Konstants.BYTEBLOB_EVENT_RECORD_VERSION
				|| version == Konstants.EVENT_RECORD_VERSION)) {
			throw new DataSerializationException("Invalid event version "+version);
		}
		int length = buf.getInt();
		// Only positive lengths pass; for example, 0 or -1 throws.
		if (length <= 0) {
			throw new DataSerializationException("Invalid event length "+length);
		}
		return new FixedHeader(version, length);
	}
}
