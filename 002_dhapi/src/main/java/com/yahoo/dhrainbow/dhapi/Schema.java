package com.yahoo.dhrainbow.dhapi;

/**
 * Holds an Avro schema and its metadata.
 * @see SchemaCache#lookup(String, String)
 */
public class Schema {
    static final String AVRO_FILE_EXT = ".avsc";
    /**
     * Joins event type and version in cache keys and file names, which is why SchemaCache rejects
     * underscores in either part.
     */
    static final String TYPE_VERSION_SEPARATOR = "_";

    /**
     * All fields are final and set once, so a Schema held by SchemaCache is never reassigned after
     * construction.
     */
    private final org.apache.avro.Schema avroSchema;
    private final String schemaVersion;
    private final String eventType;

    /**
     * @param avroSchema  POJO
     * @param eventType  POJO
     * @param schemaVersion  POJO
     */
    protected Schema(org.apache.avro.Schema avroSchema, String eventType, String schemaVersion) {
        this.avroSchema = avroSchema;
        this.eventType = eventType;
        this.schemaVersion = schemaVersion;
    }

    /**
     * @return avroSchema  POJO
     */
    public org.apache.avro.Schema getAvroSchema() {
        return avroSchema;
    }

    /**
     * @return schemaVersion  POJO
     */
    public String getSchemaVersion() {
        return schemaVersion;
    }

    /**
     * @return eventType  POJO
     */
    public String getEventType() {
        return eventType;
    }
}
