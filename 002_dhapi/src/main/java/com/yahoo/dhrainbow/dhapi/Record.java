package com.yahoo.dhrainbow.dhapi;

import java.io.IOException;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericFixed;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.util.Utf8;

/**
 * Record is an abstract top-level Record.  It can hold a single
 * {@link EventRecord}.
 */
public abstract class Record {
    static final String SCHEMA_VERSION = "schemaversion";
    static final String EVENT_TYPE = "eventtype";
    static final String CURRENT_HEADER_VERSION = "1.0";
    static final String TIME_STAMP = "timestamp";
    static final String EVENT_ID = "eventid";
    static final String TRACK_NAME = "trackname";
    static final String HOSTNAME = "hostname";
    static final String PROPERTY = "property";
    /**
     * If a Value containing this exact timestamp is given to
     * {@link Stream#write(Record)}, then the current system time will be 
     * used as the timestamp.
     */
    public static final Long AUTO_TIMESTAMP = new Long(0);
    
    /**
     * If a Value containing this exact eventid is given to
     * {@link Stream#write(Record)}, then a random eventid will be used.
     */
    public final static byte[] AUTO_EVENTID = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    
    /**
     * Field order here is the order in which header fields are encoded, so reordering or inserting
     * fields changes the byte layout of every encoded header. The 16-byte fixed holds the two
     * longs of a UUID.
     */
    private final static String HEADERSTRING = "{" + 
            "\"type\": \"record\"," +
            "\"name\": \"InternalHeader\"," +
            "\"fields\":[" + 
            "{\"type\" : \"string\", \"name\" : \"" + EVENT_TYPE + "\"}," +
            "{\"type\" : \"string\", \"name\" : \"" + SCHEMA_VERSION + "\"}," +
            "{\"type\": \"long\", \"name\": \"" + TIME_STAMP + "\"}," +
            "{\"name\": \"" + EVENT_ID + "\", \"type\": {" + 
            "\"type\": \"fixed\", " + 
            "\"name\": \"uuid\", " +
            "\"size\": 16" +
            "}}," +
            "{\"type\": \"string\", \"name\": \"" + TRACK_NAME + "\"}," +  
            "{\"type\": \"string\", \"name\": \"" + HOSTNAME + "\"}," +  
            "{\"type\": \"string\", \"name\": \"" + PROPERTY + "\"}" + 
        "]}";
    /**
     * The schema of the header.
     */
    protected final static org.apache.avro.Schema HEADERSCHEMA = new org.apache.avro.Schema.Parser().parse(HEADERSTRING);
    
    protected GenericRecord header;
    protected Schema dataSchema;
    
    /**
     * Every header field gets a non-null value here, so the string getters can call toString
     * without a null check and a header encodes even if nothing else is set.
     */
    protected Record(Schema dataSchema) {
        this.dataSchema = dataSchema;
        header = new GenericData.Record(HEADERSCHEMA);
        // The Fixed must be in the header before setEventID, which fetches it from the header and
        // writes into it.
        GenericData.Fixed uuid = new GenericData.Fixed(HEADERSCHEMA.getField(Record.EVENT_ID).schema());
        header.put(EVENT_ID, uuid);
        header.put(TIME_STAMP, AUTO_TIMESTAMP);
        // setEventID copies the array, so the public AUTO_EVENTID array is never shared with a
        // record.
        setEventID(AUTO_EVENTID);
        header.put(TRACK_NAME, "");
        if (dataSchema != null) {
            setEventTypeAndSchemaVersion(dataSchema);
        } else {
            header.put(EVENT_TYPE, "");
            header.put(SCHEMA_VERSION, "");
        }
        setHostname("");
        header.put(PROPERTY, "");
    }
    
    /**
     * Create a record filled with default values.
     */
    public Record() {
        this(null);
    }

    /**
     * @return the SerializationInterface version used by this Record
     */
    public abstract short getInterfaceVersion();
    
    /**
     * Associate the combination eventtype and schemaversion with 
     * this record. The eventtype and schema version are details of the underlying schema used by subclasses of this Record 
     * to encode the  data payload. 
     * @param dataSchema 
     */
    protected void setEventTypeAndSchemaVersion(Schema dataSchema) {
        header.put(EVENT_TYPE, dataSchema.getEventType());
        header.put(SCHEMA_VERSION, dataSchema.getSchemaVersion());
    }
    
    /**
     * Allows Avro Schema and Event Type and SChema Version to be
     * set together.
     * @param schema
     */
    public abstract void setSchema(Schema schema);
    
    /**
     * Get the property associated with this Value.  The property will be an empty
     * string if the Value has not been included in a write or read operation.
     * @return the property in this record.
     */
    public String getProperty() {
        // toString covers both a String set locally and the Utf8 that Avro's generic reader yields
        // for strings.
        return header.get(PROPERTY).toString();
    }
    
    /**
     * Set the property value in the header record.
     * @param prop property name.
     */
    public void setProperty(String prop) {
        header.put(PROPERTY, prop);
    }
    
    /**
     * Looks up the data schema of this record in the given cache.
     * @throws IOException 
     * @throws BadEventTypeVersionException 
     */
    protected abstract Schema lookupSchema(SchemaCache cache) throws BadEventTypeVersionException, IOException;

    /**
     * Get the set hostname for this record.  Calling this on a record
     * that has been encoded and decoded will return the hostname of
     * the host that encoded the message.
     * @return the hostname of the source of the message.
     */
    public String getHostname() {
        return header.get(HOSTNAME).toString();
    }
    
    /**
     * Set the hostname of this recorded.  It is best practice to set this
     * to the ip/hostname of the source of the message.
     * @param n hostname or ip of the source of the event.
     */
    public void setHostname(String n) {
        header.put(HOSTNAME, n);
    }
    
    /**
     * Return event type.  An event type should be a thing that is or
     * does something, currently defined as a noun followed by an optional
     * number of operative words describing the action. Example:
     * 'purchaseevent' for the event that a purchase has occurred.
     * 
     * @return the name of this event.
     */
    public String getEventType() {
        return header.get(EVENT_TYPE).toString();
    }

    /**
     * Return the event schema version of this record. This should
     * be the schemaversion of this event.
     * 
     * @return the current schemaversion of this record.
     */
    public String getSchemaVersion() {
        return header.get(SCHEMA_VERSION).toString();
    }
    
    /**
     * Time at which the event occurred. The standard used is the 
     * number of milliseconds since January 1, 1970, 00:00:00 GMT.
     * 
     * To avoid clock skew, the timestamp is only set when {@link Stream#write(Record)}
     * is called on a record.
     * @return the time that the event occurred.
     */
    public Long getTimestamp() {
        // May be null after setTimestamp(null); Serializer refuses to encode a null timestamp.
        return (Long) header.get(TIME_STAMP);
    }
    
    /**
     * Sets this event's timestamp.
     * @param l timestamp is in milliseconds.
     */
    public void setTimestamp(Long l) {
        // Pass Record.AUTO_TIMESTAMP itself, not another zero Long, to get the write-time
        // timestamp; SocketStream checks it by reference.
        header.put(TIME_STAMP, l);
    }
    
    /**
     * Optional logical name for grouping records together.
     * @return the name of this group of records.
     */
    public String getTrackName() {
        return header.get(TRACK_NAME).toString();
    }
    
    /**
     * Sets this track name to a newly created String object.
     * @param trackname track name to write.
     */
    public void setTrackName(String trackname) {
        header.put(TRACK_NAME, new Utf8(trackname));
    }
    
    /**
     * Getter for the byte array representing the event id, needed for
     * dealing with raw serialization.
     * @return a copy of the event id bytes.
     */
    public byte[] getEventID() {
        GenericFixed uuid = (GenericFixed) header.get(Record.EVENT_ID);
        // Returns a copy, so callers cannot change the event id held in the header.
        return uuid.bytes().clone();
    }
    
    /**
     * Copies the array, so the caller may reuse its buffer afterward; SocketStream relies on this
     * to reuse one eventid buffer for every write.
     */
    protected void setEventID(byte[] eventid) {
        GenericData.Fixed uuid = (GenericData.Fixed) header.get(Record.EVENT_ID);
        uuid.bytes(eventid.clone());
    }
    
    protected abstract Object toAvro();
    
    protected abstract void setData(Object data);
}
