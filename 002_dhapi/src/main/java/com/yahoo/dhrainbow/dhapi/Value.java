package com.yahoo.dhrainbow.dhapi;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Base class for values backed by Avro data.
 * <p>
 * The Value class is deprecated.
 * 
 */
@Deprecated 
public abstract class Value {
    EventRecord.Access access;

    /**
     * Marks this value as read-only.
     */
    protected abstract void setReadAccess();

    /**
     * Set that this is a read-write access.
     */
    protected abstract void setReadWriteAccess();

    
    /**
     * Returns the Object held in this {@code Value} when the value is a {@link Primitive}.
     * 
     * @return  the Java Object representation of this Value.
     * @throws DHUnsupportedOperationException    if this object is neither boolean, int, long, float, string
     * 
     */
    @Deprecated
    public Object get() throws DHUnsupportedOperationException {
        // Base versions of get, setValue and get(String)/get(int) throw; subclasses override only
        // the operations their kind supports.
        throw new DHUnsupportedOperationException("get not implemented for this class");
    }
    
    /**
     * Set the Object of this {@code Value} when the value is a {@link Primitive}.
     * 
     * @throws DHIllegalStateException if this value cannot be modified
     * @throws DHUnsupportedOperationException    if this object is neither boolean, int, long, float, string
     * 
     */
    @Deprecated
    public void setValue(Object val) throws DHIllegalStateException, DHUnsupportedOperationException {
        throw new DHUnsupportedOperationException("setValue not implemented for this class");
    }


    /**
     * Returns the {@code Value} held in this {@code Value} that is defined by the given keyname.
     * 
     * @param keyname   the key of the map
     * @return  The value held in the map associated with key {@code keyname}
     * @throws KeyNotFoundException if a key not defined for this value is requested
     * @throws DHUnsupportedOperationException    if this object is not a {@code MapValue}
     */
    @Deprecated
    public Value get(String keyname) throws KeyNotFoundException, DHUnsupportedOperationException {
        // The message carries the requested key to identify the failed lookup.
        throw new DHUnsupportedOperationException("get: " + keyname);
    }


    /**
     * Returns the {@code Value} held in position {@code ival} of this {@code ListValue}.
     * 
     * @param ival  position in the list
     * @return The value at this position in the list
     * @throws DHUnsupportedOperationException    if this object is not a {@code ListValue}
     */
    @Deprecated
    public Value get(int ival) throws DHUnsupportedOperationException {
        throw new DHUnsupportedOperationException("get not implemented for this type");
    }

    /**
     * Clears this Value. Clear operates differently depending on Value type.
     * 
     * @throws DHIllegalStateException
     *             if this value cannot be modified
     */
    @Deprecated
    public abstract void clear() throws DHIllegalStateException;

    /**
     * Converts this value to its Avro representation for the given schema.
     */
    @Deprecated
    protected abstract Object toAvro(Schema avroSchema);

    
    /**
     * Reconstruct a {@link Value} from Avro data of the given schema.
     * @param data the Avro data: a primitive, a {@link GenericData.Array} or a {@link GenericRecord}
     * @param avroSchema the schema of the data
     * @return the data wrapped as a {@link Value}
     * @throws IllegalArgumentException if the schema type is not supported
     */
    @Deprecated
    protected static Value recreate(Object data, Schema avroSchema) {
        // The six primitive types wrap the data unchanged in a Primitive; ARRAY and RECORD cast
        // the data, so data of another class throws ClassCastException.
        switch(avroSchema.getType()) {
        case STRING:
        case INT:
        case BOOLEAN:
        case LONG:
        case FLOAT:
        case DOUBLE:
            return new Primitive(data);
        case ARRAY:
            return new ListValue((GenericData.Array) data, avroSchema);
        case RECORD:
            return new MapValue((GenericRecord) data, avroSchema);
        // MAP, UNION, ENUM, BYTES, FIXED and NULL are unsupported and fail with the type name as
        // the message.
        default:
            throw new IllegalArgumentException(avroSchema.getType().toString());
        }
    }
    
    /** 
     * Creates an empty {@link Value} for the given schema.
     * <ul>
     * <li> Creates a {@link MapValue} for a RECORD</li>
     * <li> Creates a {@link ListValue} for an ARRAY</li>
     * <li> Creates a {@link Primitive} for any of the supported primitives 
     *      {@code {STRING, INT, LONG, BOOLEAN, FLOAT, DOUBLE}}</li>
     * </ul>
     * @param avroSchema the schema of the value
     * @return a Value 
     * @throws IllegalArgumentException if the schema type is not supported
     */
    @Deprecated
    protected static Value create(Schema avroSchema) {
        // Supports the same type set as recreate(); a type added to one must be added to the
        // other, or values could be created but not rebuilt.
        switch (avroSchema.getType()) {
              case STRING:
              case INT:
              case BOOLEAN:
              case LONG:
              case FLOAT:
              case DOUBLE:
                  // No schema is passed to Primitive, so the empty value does not record which
                  // primitive type it is.
                  return new Primitive();
              case ARRAY:
                  return new ListValue(avroSchema);
              case RECORD:
                  return new MapValue(avroSchema);
              default:
                  throw new IllegalArgumentException(avroSchema.getType().toString());
          }
    }
}
