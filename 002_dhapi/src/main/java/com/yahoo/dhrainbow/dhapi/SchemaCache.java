package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.avro.SchemaParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A singleton cache of schemas used by {@link Record#lookupSchema(SchemaCache)}.
 * The class first attempts to load the schema as a resource when the package is on the 
 * class path.  Otherwise, it looks in the local file system.
 */
public class SchemaCache {

    /**
     * The location where schemas can be found
     * on the local file system.  This is the default location of the
     * schema location.
     */
    public static final File SCHEMA_DIRECTORY = new File(Utils.getRoot(), "/conf/dh_rainbow/schemas");
    
    public static final String SCHEMA_PACKAGE = "/com/yahoo/dhrainbow/schemas/";

    private static final Logger LOG = LoggerFactory.getLogger(SchemaCache.class);

    /**
     * Created eagerly on class load; the constructor only logs a missing or unreadable directory,
     * so lookups can still succeed from the classpath.
     */
    private static final SchemaCache INSTANCE = new SchemaCache();
    
    private final Map<String, Schema> cache = new HashMap<String, Schema>();

    private SchemaCache() {
        LOG.debug("Schema directory is {}, package is {}",
                SCHEMA_DIRECTORY, SCHEMA_PACKAGE);

        if (!SCHEMA_DIRECTORY.exists()) {
            LOG.warn("Schema path {} does not exist.", SCHEMA_DIRECTORY);
        } else if (!SCHEMA_DIRECTORY.isDirectory()) {
            LOG.warn("Schema path {} is not a directory.", SCHEMA_DIRECTORY);
        } else if (!SCHEMA_DIRECTORY.canRead()) {
            LOG.warn("Schema path {} isn't readable.", SCHEMA_DIRECTORY);
        }
    }
    
    /**
     * Gets the instance of this SchemaCache.  There is one per process.
     * @return The instance of this SchemaCache.
     */
    public static SchemaCache getInstance() {
        return INSTANCE;
    }
    
    @Override
    public String toString() {
        return "SchemaCache [cache=" + cache + ", SCHEMA_DIRECTORY="
                + SCHEMA_DIRECTORY + ", SCHEMA_PACKAGE=" + SCHEMA_PACKAGE
                + "]";
    }

    /**
     * Returns a {@link Schema} with a matching eventType and schemaVersion.
     * The search for this schema first checks the classpath for the schema located in
     * SCHEMA_PACKAGE.  If it does not find it, it falls back onto trying to find the schema
     * on the local filesystem.  The path on the local filesystem is changed with SCHEMA_DIRECTORY.
     * @param eventType 
     * @param schemaVersion 
     */
    public Schema lookup(String eventType, String schemaVersion)
            throws BadEventTypeVersionException, IOException {

        // Forbidding the separator in either part keeps keys and file names unambiguous: "a_b"
        // with "c" and "a" with "b_c" would both give "a_b_c".
        if (eventType.contains(Schema.TYPE_VERSION_SEPARATOR)) {
            throw new BadEventTypeVersionException("Event type must not "
                    + "contain underscores: '" + eventType + "'.");
        } else if (schemaVersion.contains(Schema.TYPE_VERSION_SEPARATOR)) {
            throw new BadEventTypeVersionException("Schema version must not "
                    + "contain underscores: '" + schemaVersion + "'.");
        }

        final Schema schema;
        final String key = eventType + Schema.TYPE_VERSION_SEPARATOR + schemaVersion;
        // The load runs under the lock, so concurrent lookups of one key parse its schema once. A
        // failed load throws before put, so nothing is cached and the next lookup tries again.
        synchronized (this) {
            schema = cache.get(key);
            if (schema == null) {
                Schema loaded = loadSchema(eventType, schemaVersion);
                cache.put(key, loaded);
                return loaded;
            }
        }
        return schema;
    }

    /**
     * @throws FileNotFoundException 
     */
    private static Schema loadSchema(String eventType, String schemaVersion)
            throws SchemaParseException, BadEventTypeVersionException,
            FileNotFoundException {
        // e.g. "purchaseevent" and "1.0" give "purchaseevent_1.0.avsc".
        final String filename = eventType + Schema.TYPE_VERSION_SEPARATOR
                + schemaVersion + Schema.AVRO_FILE_EXT;
        try {
            final String resourceFile = SCHEMA_PACKAGE + filename;
            final InputStream avroStream = SchemaCache.class.getResourceAsStream(resourceFile);
            if (avroStream != null) {
                return makeSchema(eventType, schemaVersion, avroStream);
            }
        } catch (IOException e) {
            // An I/O error reading the classpath copy falls through to the filesystem; a
            // SchemaParseException is not an IOException and propagates from here.
            LOG.info("Unable to load schema via classloader", e);
        }

        try {
        	final File file = new File(SCHEMA_DIRECTORY, filename);
            FileInputStream fileInputStream = new FileInputStream(file);
			return makeSchema(eventType, schemaVersion, fileInputStream);
        } catch (IOException e) {
            // Any I/O failure here, a missing file or a read error, is reported as
            // FileNotFoundException.
            LOG.info("Unable to load schema from local filesystem", e);
            throw new FileNotFoundException("Unable to find schema with type of " + eventType
                    + " with version " + schemaVersion);
        }
    }

    private static Schema makeSchema(String eventType, String schemaVersion,
            InputStream stream) throws IOException {
        try {
            return new Schema(new org.apache.avro.Schema.Parser()
                    .parse(stream), eventType, schemaVersion);
        } catch (NullPointerException e) {
            // Gives callers one failure type for bad schema input.
            throw new SchemaParseException(e);
        } finally {
            // The stream is closed whether parsing succeeds or fails.
            stream.close();
        }
    }
}
