package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.ByteBufferOutputStream;
import com.yahoo.dhrainbow.util.Utils;

import java.io.Closeable;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for record streams, opened either for reading or for writing.
 * The spooling limits are loaded from the configuration file on construction.
 */
public abstract class Stream implements Closeable {

    /**
     * The mode of read/write access to the stream.
     */
    public enum Mode {
        READONLY, WRITEONLY
    }

    private static final Logger LOG = LoggerFactory.getLogger(Stream.class);
    private static final String CONFIG_PROPERTIES_FILE = "/conf/dh_rainbow/dh_config.properties";

    public static final String SPOOL_DIRECTORY = "/var/dh_rainbow/spool/";
    private static final String SPOOL_FILE_SIZE_LIMIT_KEY = "spoolfile_maxsize";
    private static final String SPOOL_QUOTA_KEY = "spool_quota";

    public long SPOOL_FILE_SIZE_LIMIT;
    public long SPOOL_QUOTA;

    /**
     * Mode of the stream.
     */
    protected final Mode mode;
    
    /**
     * The ByteBuffer used to serialize records. Reusing this buffer avoids making many short lived
     * allocations as we serialize lots of records.
     */
    protected final ByteBuffer serializationBuffer;

    /**
     * The serializer, if the mode is write only.
     */
    protected final Serializer serializer;

    /**
     * The deserializer, if the mode is read only.
     */
    protected final Deserializer deserializer;

    protected static final int INITIAL_BUFFER_SIZE = 256 * 1024;
    protected static final int MAX_BUFFER_SIZE = 1024 * 1024;
    
    protected static Properties config;

    /**
     * Helper method to create streams.
     */
    protected Stream(final Mode mode) throws IOException {
        this.mode = mode;
        // Starts at 256 KiB; serialize() may use larger buffers, capped at MAX_BUFFER_SIZE (1
        // MiB).
        serializationBuffer = ByteBuffer.allocate(INITIAL_BUFFER_SIZE);

        // Exactly one of serializer and deserializer is non-null, chosen by mode; calling
        // serialize() on a READONLY stream has no serializer to use.
        if (mode == Mode.READONLY) {
            deserializer = new Deserializer();
            serializer = null;
            
        } else {
            deserializer = null;
            serializer = new Serializer();
        }
        
        // Load the configuration.
        final String root = Utils.getRoot();
        // Every construction reads root + "/conf/dh_rainbow/dh_config.properties"; a missing file
        // throws IOException out of the constructor, and try-with-resources closes the reader
        // either way.
        try (FileReader fr = new FileReader(root + CONFIG_PROPERTIES_FILE)) {
            final Properties loaded = new Properties();
            loaded.load(fr);
            // The static config is replaced only after a full load, so a failed parse leaves the
            // earlier config in place; the most recently constructed stream's load wins for all
            // streams.
            config = loaded;
        }
        
        // Load the spooling limits from our properties.
        final String file_size_limit = config.getProperty(SPOOL_FILE_SIZE_LIMIT_KEY);
        final String spool_quota = config.getProperty(SPOOL_QUOTA_KEY);

        // Both keys are required; missing either one fails construction.
        if ((file_size_limit == null) || (spool_quota == null)) {
            throw new IOException("Config file does not contain all required properties.");
        }
        
        // Values must be plain decimal longs, such as "1048576"; parse errors surface as
        // IOException so callers handle one exception type.
        try {
            SPOOL_FILE_SIZE_LIMIT = Long.valueOf(file_size_limit);
            SPOOL_QUOTA = Long.valueOf(spool_quota);
        } catch (NumberFormatException e) {
            throw new IOException("Spooling constants not configured properly.", e);
        }
    }
    
    /**
     * Writes the given record to this stream.
     * 
     * @param r
     *            the record to write to the stream
     * @throws IOException
     *             if an error occurs while writing to the stream
     * @throws DataLossException
     *             if data loss occurs while persisting the record
     * @throws DataSerializationException
     *             if an error occurs while serializing the record
     */
    public abstract void write(final Record r) throws IOException, DataLossException, DataSerializationException;
    
    /**
     * Reads a record from the stream into the given record.
     * 
     * @param r
     *            the record to read into
     * @return true if a record has been read into the given record
     * @throws IOException
     *             if an error occurs while reading from the stream
     * @throws DataSerializationException
     *             if an error occurs while deserializing a record
     * @throws BadEventTypeVersionException
     *             if a known event type is received with an unsupported version
     */
    public abstract boolean read(final Record r) throws IOException, DataSerializationException,
            BadEventTypeVersionException;
    
    /**
     * Closes this stream without throwing an exception
     */
    public void closeSilently() {
        try {
            close();
        } catch (final IOException e) {
            // A failed close is logged as a warning and never rethrown.
            LOG.warn("Error while closing socket", e);
        }
    }
    
    /**
     * Serializes the given record into a byte buffer. The buffer is doubled, up to
     * {@link #MAX_BUFFER_SIZE}, while the record does not fit.
     * 
     * @param r
     *            the record to serialize
     * @return The ByteBuffer containing the serialized record, this buffer should not be
     *         cached/reused and may be overwritten as soon as the serialize method is called
     *         again.
     * @throws IOException
     *             if an error occurs while serializing the record
     * @throws DataSerializationException
     *             if the serialized record exceeds the maximum buffer size
     */
    protected ByteBuffer serialize(final Record r)
            throws IOException, DataSerializationException, ByteBufferOutputStream.BufferOverflowException {
        // A grown buffer lives only for this call; each call starts again from serializationBuffer
        // at 256 KiB.
        ByteBuffer buffer = serializationBuffer;
        for (;;) {
            try {
                // clear() resets position and limit, so partial output from a failed attempt is
                // discarded before retrying.
                buffer.clear();
                serializer.serializeRecord(r, buffer);
                return buffer;
            } catch (ByteBufferOutputStream.BufferOverflowException e) {
                if (buffer.capacity() < MAX_BUFFER_SIZE) {
                    // Growth runs 256 KiB -> 512 KiB -> 1 MiB, so a record is serialized at most
                    // three times; min() keeps capacity from going past the cap.
                    final int capacity = Math.min(MAX_BUFFER_SIZE, 2 * buffer.capacity());
                    buffer = ByteBuffer.allocate(capacity);
                } else {
                    // Records needing more than 1 MiB are rejected rather than grown further.
                    throw new DataSerializationException("Event size exceeds maximum", e);
                }
            }
        }
    }
}
