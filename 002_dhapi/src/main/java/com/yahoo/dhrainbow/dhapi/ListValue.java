/*
 * Holds a list of Value elements for an Avro array schema and converts it back with toAvro using
 * the array's element type. Lists decoded from data start read-only. Lists built from a schema
 * alone are writable and grow by one when get asks for the index just past the end. Access changes
 * are passed down to every element.
 */
package com.yahoo.dhrainbow.dhapi;

import java.util.ArrayList;

import org.apache.avro.generic.GenericData;

/**
 * List value backed by an Avro array.
 */
@Deprecated
public class ListValue extends Value {
	private ArrayList<Value> mlist;
	private org.apache.avro.Schema avroSchema;

	@Deprecated
	protected ListValue(org.apache.avro.Schema schema) {
		this.access = EventRecord.Access.READWRITE;
		this.mlist = new ArrayList<Value>();
		this.avroSchema = schema;
	}

	@Deprecated
	protected ListValue(Iterable<Object> data, org.apache.avro.Schema schema) {
		this(schema);
		// Each element is rebuilt against the array's element type; a null iterable leaves the
		// list empty.
		if (data != null) {
			for (Object v : data) {
				mlist.add(Value.recreate(v, schema.getElementType()));
			}
		}
		// Locks the whole decoded tree, so callers must call setReadWriteAccess before editing it.
		setReadAccess();
	}

	@Override
	@Deprecated
	protected GenericData.Array<Object> toAvro(org.apache.avro.Schema schema) {
		GenericData.Array<Object> array = new GenericData.Array<Object>(mlist.size(), schema);
		for (Value val : mlist) {
			Object v = val.toAvro(schema.getElementType());
			array.add(v);
		}
		return array;
	}

	@Override
	protected void setReadAccess() {
		this.access = EventRecord.Access.READ;
		for (Value v: mlist) {
			v.setReadAccess();
		}
	}

	@Override
	protected void setReadWriteAccess() {
		this.access = EventRecord.Access.READWRITE;
		for (Value v: mlist) {
			v.setReadWriteAccess();
		}
	}

	@Override
	@Deprecated
	public void clear() throws DHIllegalStateException {
		// Read-only lists refuse to be emptied and keep their elements.
		if (access != EventRecord.Access.READWRITE) {
			throw new DHIllegalStateException("List is read-only");
		}
		mlist.clear();
	}

	@Override
	@Deprecated
	public Value get(int i) throws IndexOutOfBoundsException {
		// Appending works one slot at a time. With size 2, get(2) adds a fresh element, while
		// get(3), or get(2) in read mode, throws IndexOutOfBoundsException from the ArrayList.
		if (i == mlist.size() && access == EventRecord.Access.READWRITE) {
			Value value = Value.create(avroSchema.getElementType());
			mlist.add(value);
		}
		return mlist.get(i);
	}

	public int size() {
		return mlist.size();
	}

	@Override
	@Deprecated
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("(");
		boolean first = true;
		for (Value t: mlist) {
			if (!first) {
				buf.append(",");
			}
			first = false;
			buf.append(t);
		}
		buf.append(")");
		return buf.toString();
	}
}
