package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.Konstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Legacy record holding one Value slot per top-level schema field, reachable by column name or by
 * index.
 */
@Deprecated
public class EventRecord extends Record {
	protected enum Access {
		READ, READWRITE
	}

	/**
	 * READ makes missing values an error; READWRITE creates them on first access.
	 */
	protected Access access;

	// map entries not yet converted to Avro
	private final List<Value> recList = new ArrayList<Value>();
	// column name to integer map
	private final Map<String, Integer> col2Index = new HashMap<String, Integer>();
	/**
	 * Inverse of col2Index; put keeps both maps in step.
	 */
	private final Map<Integer, String> index2Col = new HashMap<Integer, String>();

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Deprecated
	public static EventRecord create(Schema schema) {
		return new EventRecord(schema);
	}

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Deprecated
	protected EventRecord(Schema schema) {
		super(schema);
		buildTopLevel();
	}

	/**
	 * Every top-level field must be a union of null and one other type. Each field gets a null
	 * slot at its schema position. Access is reset to READWRITE, and a null schema leaves the
	 * record empty.
	 */
	private void buildTopLevel() {
		int index = 0;
		this.access = Access.READWRITE;
		if (dataSchema == null) {
			return;
		}
		for (org.apache.avro.Schema.Field field : dataSchema.getAvroSchema().getFields()) {
			MapValue.checkUnionWithNull(field);
			put(field.name(), null, index);
			index++;
		}
	}

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Deprecated
	protected EventRecord() {
		// Starts read-only with no fields until setData fills them.
		this.access = Access.READ;
	}

	@Override
	protected Schema lookupSchema(SchemaCache sc) throws BadEventTypeVersionException, IOException {
		return sc.lookup(getEventType(), getSchemaVersion());
	}

	public void setReadAccess() {
		this.access = Access.READ;
		// Null slots are skipped; only created values receive the new access.
		for (Value v : recList) {
			if (v != null) v.setReadAccess();
		}
	}

	public void setReadWriteAccess() {
		this.access = Access.READWRITE;
		for (Value v : recList) {
			if (v != null) v.setReadWriteAccess();
		}
	}

	@Override
	public void setSchema(Schema schema) {
		// The layout is rebuilt only when the schema differs or either side is null, so an equal
		// schema keeps the existing values.
		if (schema == null || dataSchema == null || !schema.getAvroSchema().equals(dataSchema.getAvroSchema()) ) {
			recList.clear();
			index2Col.clear();
			col2Index.clear();
			dataSchema = schema;
			buildTopLevel();
		}
		if (schema != null) {
			setEventTypeAndSchemaVersion(dataSchema);
		} else {
			header.put(EVENT_TYPE, "");
			header.put(SCHEMA_VERSION, "");
		}
	}

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Deprecated
	public void clear() throws DHIllegalStateException {
		// Clears created values in place and keeps the layout. This throws if a value is
		// read-only.
		for (Map.Entry<Integer, String> e : index2Col.entrySet()) {
			Value v = recList.get(e.getKey());
			if (v != null) v.clear();
		}
	}

	@Deprecated
	protected void put(String keycol, Value value, int ix) {
		col2Index.put(keycol, ix);
		index2Col.put(ix, keycol);
		// This inserts rather than replaces, so callers must put indexes in ascending order
		// starting from 0 on an emptied list.
		recList.add(ix, value);
	}

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Deprecated
	public Value get(String keyname) throws ColumnNotFoundException {
		Integer ix = col2Index.get(keyname);
		if (ix == null || ix < 0 || ix >= recList.size()) {
			throw new ColumnNotFoundException("Unable to find field named " + keyname);
		}
		// In READWRITE, a null slot is replaced by a fresh value of the field's non-null union
		// branch. In READ, a null slot is an error.
		if (recList.get(ix) == null && access == Access.READWRITE) {
			org.apache.avro.Schema.Field field = dataSchema.getAvroSchema().getField(keyname);
			Value val = Value.create(MapValue.getAvroType(field.schema()));
			// The int cast selects remove by index; an Integer argument would call remove(Object)
			// instead.
			recList.remove((int) ix);
			recList.add(ix, val);
		} else if (recList.get(ix) == null && access == Access.READ) {
			throw new ColumnNotFoundException("Unable access field named " + keyname);
		}
		return recList.get(ix);
	}

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Deprecated
	public Value get(int index) throws ColumnNotFoundException {
		if (index < 0 || index >= recList.size()) {
			throw new ColumnNotFoundException(index, recList.size());
		}
		if (recList.get(index) == null && access == Access.READWRITE) {
			org.apache.avro.Schema.Field field = dataSchema.getAvroSchema().getField(index2Col.get(index));
			Value val = Value.create(MapValue.getAvroType(field.schema()));
			recList.remove(index);
			recList.add(index, val);
		} else if (recList.get(index) == null && access == Access.READ) {
			throw new ColumnNotFoundException("Unable to find column get index: " + index);
		}
		return recList.get(index);
	}

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Deprecated
	private String getColumnName(int index) throws ColumnNotFoundException {
		if (index < 0 || index >= recList.size()) {
			throw new ColumnNotFoundException(index, recList.size());
		}
		return index2Col.get(index);
	}

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Deprecated
	public int size() {
		return recList.size();
	}

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Override
	@Deprecated
	protected GenericRecord toAvro() {
		// Null slots are skipped, so those fields stay null in the record.
		GenericRecord record = new GenericData.Record(dataSchema.getAvroSchema());
		try {
			for (int i = 0; i < recList.size(); i++) {
				String key = getColumnName(i);

				Value val = recList.get(i);
				if (val != null) {
					// Converts using the non-null branch of the field's union.
					Object avroVal = val.toAvro(MapValue.getAvroType(dataSchema.getAvroSchema().getField(key).schema()));
					record.put(key, avroVal);
				}
			}
		} catch (ColumnNotFoundException e) {
			// indexes stay within range, so this is not reached
		}
		return record;
	}

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Override
	@Deprecated
	protected void setData(Object data) {
		// Accepts only a GenericRecord whose schema equals the current one. Slots are rebuilt from
		// scratch in schema order, and a mismatch raises IllegalArgumentException.
		GenericRecord record = (GenericRecord) data;
		if (dataSchema != null && dataSchema.getAvroSchema().equals(record.getSchema()))
		{
			recList.clear();
			int index = 0;
			for (org.apache.avro.Schema.Field field : dataSchema.getAvroSchema().getFields()) {
				final String key = field.name();
				Object avroVal = record.get(key);
				Value val = Value.recreate(avroVal, MapValue.getAvroType(field.schema()));
				put(key, val, index);
				index++;
			}
		}
		else
		{
			throw new IllegalArgumentException("Schema mismatch");
		}
	}

	@Override
	public short getInterfaceVersion() {
		return Konstants.EVENT_RECORD_VERSION;
	}

	/**
	 * @deprecated EventRecord and related legacy classes are on their way out.
	 */
	@Override
	@Deprecated
	public String toString() {
		StringBuilder str = new StringBuilder();
		try {
			for (int i = 0; i < recList.size(); i++) {
				str.append(getColumnName(i)).append(": ").append(recList.get(i)).append("\n");
			}
		} catch (ColumnNotFoundException e) {
			str.append("Invalid State.");
		}
		return str.toString();
	}
}
