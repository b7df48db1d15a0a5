/*
 * Stores the field values of an Avro record schema by field name. It is built either empty and
 * writable, or from a decoded GenericRecord and then made read-only. Every field must be a
 * two-branch union of null and one other type; getAvroType picks the non-null branch, which is the
 * schema used to create, rebuild and convert nested values. get creates missing fields on demand
 * when writable, and toAvro writes only fields that have been set, leaving the rest null in the
 * new record.
 */
package com.yahoo.dhrainbow.dhapi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Value backed by an Avro record, keyed by field name.
 */
@Deprecated
public class MapValue extends Value
{
	private Map <String, Value> mmap;
	private org.apache.avro.Schema avroSchema;

	@Deprecated
	protected MapValue(org.apache.avro.Schema schema)
	{
		// Fields are validated before any state is set, so a bad field makes the constructor throw
		// IllegalArgumentException.
		for (org.apache.avro.Schema.Field field : schema.getFields())
		{
			checkUnionWithNull(field);
		}

		this.access = EventRecord.Access.READWRITE;
		this.avroSchema = schema;
		this.mmap = new HashMap<String, Value>();
		setReadWriteAccess();
	}

	@Deprecated
	protected MapValue(GenericRecord data, org.apache.avro.Schema schema)
	{
		this(schema);
		if (data != null)
		{
			for (org.apache.avro.Schema.Field field : schema.getFields())
			{
				final String key = field.name();

				Object avroVal = data.get(key);

				// Null field values are skipped and stay absent, so a later read-only get of that
				// key throws KeyNotFoundException.
				if (avroVal != null) {
					Value val = Value.recreate(avroVal, getAvroType(field.schema()));
					mmap.put(key, val);
				}
			}
		}
		// Locks this map and every nested value after loading; callers must switch to read-write
		// before editing.
		setReadAccess();
	}

	@Override
	@Deprecated
	protected GenericRecord toAvro(org.apache.avro.Schema schema)
	{
		GenericRecord record = new GenericData.Record(schema);
		for (org.apache.avro.Schema.Field field : schema.getFields())
		{
			final String key = field.name(); 
			Value val = mmap.get(key);
			if (val != null) {
				// Conversion follows the schema passed in, not the one stored at construction.
				Object avroVal = val.toAvro(getAvroType(schema.getField(key).schema()));
				record.put(key, avroVal);
			}
		}
		return record;
	}

	@Override
	protected void setReadAccess()
	{
		this.access = EventRecord.Access.READ;
		for (Value v: mmap.values())
		{
			v.setReadAccess();
		}
	}

	@Override
	protected void setReadWriteAccess()
	{
		this.access = EventRecord.Access.READWRITE;
		for (Value v: mmap.values())
		{
			v.setReadWriteAccess();
		}
	}

	@Override
	@Deprecated
	public Value get(String keyname) throws KeyNotFoundException {
		Value val = mmap.get(keyname);
		// In read mode a missing key throws even when the schema has that field.
		if (val == null && access == EventRecord.Access.READ) {
			throw new KeyNotFoundException(keyname);
		}
		if (val == null) {
			org.apache.avro.Schema.Field field = this.avroSchema.getField(keyname);
			// Unknown field names throw even in write mode, so the map only ever holds keys that
			// exist in the schema.
			if (field == null) {
				throw new KeyNotFoundException(keyname);
			}
			val = Value.create(getAvroType(field.schema()));
			mmap.put(keyname, val);
		}
		return val;
	}

	@Deprecated
	protected static org.apache.avro.Schema getAvroType(org.apache.avro.Schema union)
	{
		List<org.apache.avro.Schema> types = union.getTypes();
		// Accepts only two-branch unions and returns the branch after a leading null, otherwise
		// the first. Both [null, string] and [string, null] give string; checkUnionWithNull is
		// what confirms that exactly one branch is null.
		if (types.size() !=2 )
		{
			throw new IllegalArgumentException("expected union schema with exactly \"null\" and an other type");
		}

		org.apache.avro.Schema type;
		if (types.get(0).getType().equals(org.apache.avro.Schema.Type.NULL))
		{
			type = types.get(1);
		}
		else
		{
			type = types.get(0);
		}
		return type;
	}

	protected static void checkUnionWithNull(org.apache.avro.Schema.Field field)
	{
		final String key = field.name();

		if (field.schema().getType() != org.apache.avro.Schema.Type.UNION)
		{
			throw new IllegalArgumentException("Record field " + key + " isn't a union");
		}

		List<org.apache.avro.Schema> types = field.schema().getTypes();
		if (types.size() != 2)
		{
			throw new IllegalArgumentException("Record field " + key + " isn't a union of null and non-null types.");
		}

		boolean firstNull = types.get(0).getType() == org.apache.avro.Schema.Type.NULL;
		boolean secondNull = types.get(1).getType() == org.apache.avro.Schema.Type.NULL;

		// Rejects [null, null] as well as unions without null, such as [int, string].
		if ((firstNull && secondNull) || (!firstNull && !secondNull))
		{
			throw new IllegalArgumentException("Record field " + key + " isn't a union of null and non-null types.");
		}
	}

	@Override
	@Deprecated
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("(");
		boolean first = true;
		// Entry order follows the HashMap, so fields may appear in a different order from the
		// schema.
		for (Map.Entry<String, Value> e: mmap.entrySet()) {
			if (!first) {
				buf.append(",");
			}
			first = false;
			buf.append(e.getKey());
			buf.append("=");
			buf.append(e.getValue());
		}
		buf.append(")");
		return buf.toString();
	}

	@Override
	@Deprecated
	public void clear() throws DHIllegalStateException {
		// Read-only maps refuse to be emptied and keep their values.
		if (access != EventRecord.Access.READWRITE) {
			throw new DHIllegalStateException("Primitive is read-only");
		}
		mmap.clear();
	}
}
