/*
 * Round-trips each record kind through Serializer and Deserializer in one shared 4096-byte buffer,
 * then checks what survives: payload, track name, event type, schema version and timestamp.
 * AvroEventRecord is also read with a newer reader schema. EventRecord must become read-only once
 * deserialization fills it, and the serializer must refuse a record without a timestamp. The last
 * test checks where SchemaCache finds schema versions, relying on the files TestRoot lays out
 * before any test runs.
 */
package com.yahoo.dhrainbow.dhapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;

import org.apache.avro.generic.GenericRecord;
import org.junit.BeforeClass;
import org.junit.Test;

@SuppressWarnings("deprecation")
public class RecordTest {
	/**
	 * JUnit creates a new instance for each test method, so every test gets its own serializer and
	 * buffer.
	 */
	private final Serializer serializer = new Serializer();
	private final ByteBuffer buffer = ByteBuffer.allocate(4096);

	@BeforeClass
	public static void layOut() throws Exception {
		TestRoot.layOut();
	}

	/**
	 * Serializes written, checks the interface version in the fixed header, then decodes the same
	 * buffer into read: with its own schema when readerSchema is null, otherwise resolved to
	 * readerSchema. The track name set here must come back. The generic R lets callers use the
	 * concrete getters on the result.
	 */
	private <R extends Record> R roundTrip(Record written, R read, Schema readerSchema) throws Exception {
		written.setTrackName("track1");
		serializer.serializeRecord(written, buffer);
		assertEquals(written.getInterfaceVersion(), Deserializer.parseFixedHeader(buffer).getVersion());
		if (readerSchema == null) {
			new Deserializer().deserializeRecord(buffer, read);
		} else {
			new Deserializer().deserializeRecord(buffer, read, readerSchema);
		}
		assertEquals("track1", read.getTrackName());
		return read;
	}

	@Test
	public void avroRecordRoundTripsAndReadsWithANewerSchema() throws Exception {
		AvroEventRecord written = TestRoot.avroRecord("first", "track1");
		written.setTimestamp(1234L);
		AvroEventRecord read = roundTrip(written, new AvroEventRecord(), null);
		assertEquals(written.getData(), read.getData());
		assertEquals("testevent", read.getEventType());
		assertEquals("1", read.getSchemaVersion());
		assertEquals(Long.valueOf(1234L), read.getTimestamp());

		// Version 2 adds a field "extra" (5 fields against 4). Data written under version 1 reads
		// back with that field null, and the record reports version 2.
		read = roundTrip(written, new AvroEventRecord(), TestRoot.schema("2"));
		GenericRecord data = (GenericRecord) read.getData();
		assertEquals("first", data.get("name").toString());
		assertNull(data.get("extra"));
		assertEquals("2", read.getSchemaVersion());
	}

	@Test
	public void eventRecordRoundTripsAndIsReadOnlyAfterReading() throws Exception {
		// Columns are reached by name, nested records by a further get, and list items by index.
		EventRecord written = EventRecord.create(TestRoot.schema("1"));
		written.get("name").setValue("first");
		written.get("count").setValue(3);
		written.get("address").get("city").setValue("Sunnyvale");
		written.get("tags").get(0).setValue("x");
		written.get("tags").get(1).setValue("y");
		assertThrows(ColumnNotFoundException.class, () -> written.get("nosuch"));

		// Created without a schema, the target is expected to take its schema from the serialized
		// data.
		EventRecord read = roundTrip(written, EventRecord.create(null), null);
		assertEquals("testevent", read.getEventType());
		assertEquals("first", read.get("name").get());
		assertEquals(3, read.get("count").get());
		assertEquals("Sunnyvale", read.get("address").get("city").get());
		assertEquals("y", read.get("tags").get(1).get());
		// Deserialized EventRecords refuse changes both at the top level and in nested columns.
		assertThrows(DHIllegalStateException.class, () -> read.get("name").setValue("second"));
		assertThrows(DHIllegalStateException.class, () -> read.get("address").get("city").setValue("Austin"));
	}

	@Test
	public void byteBlobRoundTrips() throws Exception {
		ByteBlobEventRecord read = roundTrip(new ByteBlobEventRecord(ByteBuffer.wrap(new byte[] { 1, 2, 3 })),
				new ByteBlobEventRecord(), null);
		assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), read.getData());
		assertEquals("ByteBlob", read.getEventType());
		assertEquals("1.0", read.getSchemaVersion());
	}

	@Test
	public void nullTimestampIsRefused() throws Exception {
		AvroEventRecord record = TestRoot.avroRecord("first", "track1");
		// Serialization must reject a missing timestamp with a checked exception instead of
		// writing the record.
		record.setTimestamp(null);
		assertThrows(DataSerializationException.class, () -> serializer.serializeRecord(record, buffer));
	}

	@Test
	public void schemasAreFoundOnTheClassPathThenUnderRoot() throws Exception {
		SchemaCache cache = SchemaCache.getInstance();
		// Version 1 is not among the files TestRoot copies, while version 2 exists only as the
		// copy under ROOT; each lookup must still find its own schema.
		assertEquals(4, cache.lookup("testevent", "1").getAvroSchema().getFields().size());
		assertEquals(5, cache.lookup("testevent", "2").getAvroSchema().getFields().size());
		// An underscore in the event type or the version is refused as a bad name, unlike a
		// well-formed version 3 that simply has no schema file.
		assertThrows(BadEventTypeVersionException.class, () -> cache.lookup("test_event", "1"));
		assertThrows(BadEventTypeVersionException.class, () -> cache.lookup("testevent", "1_0"));
		assertThrows(FileNotFoundException.class, () -> cache.lookup("testevent", "3"));
	}
}
