package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.Konstants;

import java.nio.ByteBuffer;

import org.apache.avro.util.Utf8;

/**
 * <p>Specialized AvroEventRecord that writes an arbitrary ByteBuffer as
 * payload. The payload will be put verbatim.</p>
 *
 * <p>Example usage:</p>
 * <pre>
 * ByteBuffer bytes = ...;
 * ByteBlobEventRecord record = new ByteBlobEventRecord(bytes);
 * </pre>
 */
public class ByteBlobEventRecord extends AvroEventRecord {
	private static Schema getBytesSchema() {
		return new Schema(org.apache.avro.Schema.create(org.apache.avro.Schema.Type.BYTES),
			"ByteBlob", "1.0");
	}

	/**
	 * Sets only the bytes schema; data stays null until set.
	 */
	public ByteBlobEventRecord() {
		dataSchema = getBytesSchema();
	}

	public ByteBlobEventRecord(ByteBuffer data) {
		super(getBytesSchema(), data);
	}

	/**
	 * Always the fixed bytes schema; the cache and the header type and version play no part in
	 * decoding.
	 */
	@Override
	protected Schema lookupSchema(SchemaCache sc) {
		return dataSchema;
	}

	/**
	 * Writes the header labels directly and leaves dataSchema untouched.
	 */
	public void setEventType(String eventType, String eventVersion) {
		header.put(EVENT_TYPE, new Utf8(eventType));
		header.put(SCHEMA_VERSION, new Utf8(eventVersion));
	}

	@Override
	public short getInterfaceVersion() {
		return Konstants.BYTEBLOB_EVENT_RECORD_VERSION;
	}
}
