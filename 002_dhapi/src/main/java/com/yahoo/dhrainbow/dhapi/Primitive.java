package com.yahoo.dhrainbow.dhapi;

import org.apache.avro.util.Utf8;

/**
 * A primitive is a value that is associated with a specific Avro 
 * data type. Such data types include integer, long, float, boolean, 
 * null and string.
 * */
 @Deprecated
public class Primitive extends Value {

    // Object is one of: Integer, Long, Float, Boolean, null, Utf8
    private Object value;

    /**
     * Leaves the instance writable with a null value, so setValue and clear work on it.
     */
    @Deprecated
     protected Primitive() {
        setReadWriteAccess();
    }

    @Deprecated
     protected Primitive(Object data) {
        // Access is opened only long enough to store the data and is then dropped to READ, so a
        // Primitive built with a value is read-only and setValue or clear on it throw.
        setReadWriteAccess();
        setValueHelper(data);
        setReadAccess();
    }

    @Override
     protected void setReadAccess() {
        super.access = EventRecord.Access.READ;
    }

    @Override
     protected void setReadWriteAccess() {
        super.access = EventRecord.Access.READWRITE;
    }

    @Override
    protected @Deprecated Object toAvro(org.apache.avro.Schema obj) {
        return value;
    }

    /**
     * Set a new value for this Primitive.
     * The value may be of type Integer, Long, Float, Boolean, null, or String.
     * <br><br>
     * @param val a new value must be an instance of an Integer,
     * Long, Float, Boolean, null, or String.
     * @throws DHIllegalStateException if this instance is not created on an 
     * instance of {@link EventRecord} having {@link EventRecord.Access#READWRITE} access.
     * */
    @Override
    public @Deprecated void setValue(Object val) throws DHIllegalStateException {
        if (super.access != EventRecord.Access.READWRITE) {
            throw new DHIllegalStateException("Primitive is read-only");
        } else {
            setValueHelper(val);
        }
    }

    /**
     * Strings are stored as Avro Utf8, so toAvro hands Avro its own string type; every other
     * object, including null, is stored as given.
     */
    private void setValueHelper(Object val) 
    {
        if (val instanceof String)
        {
            val = new Utf8((String) val);
        }
        value = val;
    }

    /** Get the value object associated with this primitive
     * */
    @Override
    public @Deprecated Object get() {

        // Turns a stored Utf8 back into a String, so callers get the type they passed in.
        if (value instanceof Utf8) {
            return value.toString();
        } else {
            return value;
        }
    }

    /**
     * Compare values two primitives for equality.
     * Values are equal if
     * <ul>
     * <li>arg is a type of Primitive</li>
     * <li>arg.value and this.value are null
     * </ul>
     * Values are compared by calling {@link Object#equals(Object)} on the 
     * value object enclosed in this primitive.  The underlying  type
     * of the value object must therefore be one of Integer, Long, Float, Boolean or Utf8.
     * */
    @Override
    public @Deprecated boolean equals(Object arg) {
        if (!(arg instanceof Primitive)) {
            return false;
        } else {
            Primitive other = (Primitive) arg;

            // Compares the stored forms: a String set on both sides is Utf8 on both, so equal text
            // is equal. Two null values are equal.
            if (this.value == null) {
                return other.value == null;
            } else {
                return this.value.equals(other.value);
            }
        }
    }

    /**
     * implements the hashcode contract with respect to Object.equals() 
     * and the underlying value objects hashcode()
     * */
    @Override
    public @Deprecated int hashCode() {
        // Null maps to 0; otherwise this agrees with equals because both use the stored value.
        return value == null ? 0 : value.hashCode();
    }

    /**
     * Returns the string representation of this primitive as returned by
     * {@link String#valueOf(Object)}  
     * */
    @Override
    public @Deprecated String toString() {
        // A null value prints as "null".
        return String.valueOf(value);
    }

    /** 
     * Delete the value associated with this Primitive, thus setting 
     * the value to null.
     * <br><br>
     * @throws DHIllegalStateException if this instance is not created on an 
     * instance of {@link EventRecord} having {@link EventRecord.Access#READWRITE} access.
     * */
    @Override
    public @Deprecated void clear() throws DHIllegalStateException {
        if (super.access != EventRecord.Access.READWRITE) {
            throw new DHIllegalStateException("Primitive is read-only");
        } else {
            this.value = null;
        }
    }
}
