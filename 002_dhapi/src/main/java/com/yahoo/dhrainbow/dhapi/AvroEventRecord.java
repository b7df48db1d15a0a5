package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.Konstants;

import java.io.IOException;

/**
 * AvroEventRecord can be used for writing and reading Avro records of arbitrary
 * Avro data schemas.
 */
public class AvroEventRecord extends Record {
	protected Object data;

	public AvroEventRecord(Schema schema, Object data) {
		super(schema);
		this.data = data;
	}

	/**
	 * Leaves schema and data unset; the deserializer creates records this way and fills header,
	 * schema and data afterwards.
	 */
	public AvroEventRecord()
	{
	}

	@Override
	protected Schema lookupSchema(SchemaCache sc) throws BadEventTypeVersionException, IOException
	{
		// Keyed on the event type and schema version in the header, so the header must be read
		// first.
		return sc.lookup(getEventType(), getSchemaVersion());
	}

	@Override
	protected Object toAvro() {
		return data;
	}

	@Override
	public void setSchema(Schema dataSchema) {
		this.dataSchema = dataSchema;
		setEventTypeAndSchemaVersion(dataSchema);
	}

	@Override
	public void setData(Object data) {
		this.data = data;
	}

	/**
	 * @return The underlying data object of Avro type
	 */
	public Object getData() {
		return data;
	}

	public void clear()
	{
		this.data = null;
	}

	@Override
	public short getInterfaceVersion() {
		return Konstants.AVRO_EVENT_RECORD_VERSION;
	}

	@Override
	public String toString() {
		// A record with null data prints as an empty string.
		return data == null ? "" : data.toString();
	}
}
