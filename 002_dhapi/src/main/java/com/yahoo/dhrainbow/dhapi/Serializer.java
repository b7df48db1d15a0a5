package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.ByteBufferOutputStream;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.BinaryEncoder;
import org.apache.avro.io.EncoderFactory;

/**
 * Provides the ability to serialize a {@link Record} into a bytebuffer.  The bytebuffer
 * can be expected to be written to files directly or sent to socket streams without modification.
 */
public class Serializer {
    private final EncoderFactory enfactory;
    /**
     * Reused across calls through binaryEncoder's reuse argument; error paths below replace it
     * with a fresh one so bytes left buffered by a failed write are dropped.
     */
    private BinaryEncoder encoder = null;
    private final GenericDatumWriter<GenericRecord> wheader;
    private final GenericDatumWriter<Object> wdata;
    private ByteBufferOutputStream outStream ;
    /** The size of an integer, the primitive type. */
    public final static int INT_SIZE = 4;
    /** The size of a short, the primitive type. */
    public final static int SHORT_SIZE = 2; 
    /** The number of bytes used to store integers and shorts in every message. */
    public final static int FIXED_HEADER_SIZE = SHORT_SIZE + INT_SIZE;
    
    /**
     * Creates a Serializer with new internal data structures.
     */
    public Serializer() {
        enfactory = new EncoderFactory();
        wheader = new GenericDatumWriter<GenericRecord>(Record.HEADERSCHEMA);
        wdata = new GenericDatumWriter<Object>();
        outStream = new ByteBufferOutputStream() ;
    }

    /**
     * Writes rec into buf.
     * @param rec is a record that will be serialized.
     * @param buf is a ByteBuffer that has already been created.
     * @throws IOException
     * @throws DataSerializationException
     */
    public void serializeRecord(Record rec, ByteBuffer buf) throws IOException, DataSerializationException {
        if (rec.getTimestamp() == null) {
            throw new DataSerializationException("Timestamp cannot be null.");
        }
        // Only the 6 fixed bytes are checked up front.
        if (buf.capacity() < FIXED_HEADER_SIZE) {
            throw new IOException("Given buffer is too small.");
        }
        // toAvro runs before buf is touched, so a null result leaves the caller's buffer
        // unchanged.
        final Object data = rec.toAvro();
        if (data == null) {
            throw new DataSerializationException("getAvroData returned null.");
        }
        
        // Resets position to 0 and limit to capacity; earlier contents are overwritten.
        buf.clear();
        // Layout: 2-byte interface version, 4-byte length, then the encoded header and data.
        buf.putShort(rec.getInterfaceVersion());
        /*
         * Place the buffer on the data after the fixed header so that we can
         * write the variable length header first.
         */
        buf.position(buf.position()+INT_SIZE);

        // The length slot was skipped and is filled at the end, once the encoded size is known.
        outStream.set(buf);
        this.encoder = this.enfactory.binaryEncoder(outStream, this.encoder);
        try {
            this.wheader.write(rec.header, this.encoder);
        } 
        /**
         * If we have a problem with encoding, the edge case where the Encoder's internal
         * buffer isn't empty might result in us not emptying bytes from memory after the 
         * ByteBuffer is passed to the socket stream.  This is highly unlikely, since the
         * Encoder writes to a buffer and then flushes this buffer to the underlying
         * OutputStream.  The OutputStream in this case is a ByteBufferOutputStream
         * which writes directly to the buffer.
         * 
         * Unfortunately, this check is required because if the Encoder is the one to throw this
         * exception, then it's buffer will be in a state where we cannot guarantee that the buffer should be empty. 
         */
        catch (IOException e) {
            // Reset the encoder so that it's in a consistent state
            this.encoder = this.enfactory.binaryEncoder(outStream, null);
            throw new IOException (e);
        }
        try {
            this.wdata.setSchema(rec.dataSchema.getAvroSchema());
            wdata.write(data, encoder);
            // The encoder buffers internally; without flush, buf.position would not include the
            // trailing bytes and the length would come out short.
            encoder.flush();
        }
        catch (AvroRuntimeException e) {
            // Reset the encoder so that it's in a consistent state
            this.encoder = this.enfactory.binaryEncoder(outStream, null);
            throw new DataSerializationException ("Unable to serialize record", e);
        }
        catch (IOException e) {
            // Reset the encoder so that it's in a consistent state
            this.encoder = this.enfactory.binaryEncoder(outStream, null);
            throw e;
        }

        /* Length of variable-length data */
        final int length = buf.position()-Serializer.FIXED_HEADER_SIZE;
        // e.g. a header plus data of 100 bytes leaves position at 106, giving length 100. flip
        // sets the limit to the message end, and the absolute put writes the length at offset 2
        // without moving position.
        buf.flip();
        buf.putInt(SHORT_SIZE, length);
    }
}
