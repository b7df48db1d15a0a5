/*
 * Parses one serialized event batch and exposes its events as a collection of ByteBuffers. The
 * wire layout it expects is a 10-byte header (short type id, int event count, int body length),
 * then the body, then 8-byte histogram entries (int minute timestamp, int count), then a 16-byte
 * digest for types that carry one. The constructor checks every size field before anything else
 * runs, so later methods can assume the regions are consistent. Iteration walks the body directly
 * for plain batches and streams it through gzip for compressed ones, optionally reusing one
 * caller-supplied event buffer.
 */
package com.yahoo.dhrainbow.batchutil;

import com.yahoo.dhrainbow.util.ByteBufferInputStream;
import com.yahoo.dhrainbow.util.Konstants;
import com.yahoo.dhrainbow.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * This class abstracts the Event Batches being created and transmitted between different
 * components of DataHighway.
 */
public class EventBatch extends AbstractCollection<ByteBuffer> {
    /**
     * The header is the short type id (2 bytes) plus the int event count and int body length (4
     * bytes each).
     */
    private static final int BATCH_HEADER_LENGTH = 10;
    private static final int CHECKSUM_LENGTH = 16;
    private static final int EVENT_HEADER_LENGTH = 6;
    /** Offset of the EventData length field within an event header */
    private static final int EVENT_HEADER_FIELD_LENGTH_OFFSET = 2;

    private final EventBatchType type;
    private final ByteBuffer buffer;
    private final int eventCount;
    private final int bodyLength;
    /**
     * A view over the body only: position 0 is the first event and the limit is bodyLength,
     * sharing content with the source buffer.
     */
    private final ByteBuffer contentBuffer;
    private final byte[] checksum;
    /**
     * Maps a minute timestamp to its event count; its counts must add up to eventCount or the
     * constructor throws.
     */
    private final Map<Integer, Integer> timestampHistogram;
    /**
     * When non-null, compressed iteration reuses this buffer for every event instead of allocating
     * one per event.
     */
    private ByteBuffer eventBuffer;

    /** Thrown when a buffer does not hold a well-formed event batch */
    public static class ParseException extends IOException {
        private static final long serialVersionUID = 1L;
        public ParseException(String message) {
            super(message);
        }
    }

    public EventBatch(ByteBuffer srcBuffer) throws ParseException {
        this(srcBuffer,null);
    }

    /**
     * Create an EventBatch in a ByteBuffer
     * @param srcBuffer - buffer containing the batch. reposition()ed to position 0.
     */
    public EventBatch(ByteBuffer srcBuffer, ByteBuffer eventBuffer) throws ParseException {
        this.eventBuffer = eventBuffer;
        // A duplicate shares the bytes but has its own position and limit, so the caller's buffer
        // is not moved by the parsing below.
        this.buffer = srcBuffer.duplicate();
        this.buffer.rewind();

        /** read and check batch header */
        if (buffer.remaining() < BATCH_HEADER_LENGTH)
            throw new ParseException("Buffer too short to contain event batch");

        // Each relative get advances the position, so the three reads consume exactly the 10-byte
        // header.
        short typeId = buffer.getShort();

        type = EventBatchType.lookupId(typeId);
        if (type == null)
            throw new ParseException("Unrecognized batch type identifier " + typeId);

        eventCount = buffer.getInt();
        bodyLength = buffer.getInt();
        
        // A negative bodyLength passes this check but makes the limit call below throw
        // IllegalArgumentException rather than ParseException.
        if (bodyLength > buffer.remaining())
        	throw new ParseException("Body length in header too large: " + bodyLength + ">" + buffer.remaining()); 

        /** Extract content into a separate ByteBuffer */
        contentBuffer = buffer.slice();
        // Cutting the slice at bodyLength keeps the histogram and checksum out of both event
        // iteration and digest input.
        contentBuffer.limit(bodyLength);
        // After this skip the position sits on the histogram. Example: a 142-byte buffer with a
        // 100-byte body leaves 32 bytes; a checksummed type uses 16 of them, leaving 16 bytes for
        // two histogram entries.
        buffer.position(buffer.position() + bodyLength);

        /** construct timestamp histogram */
        int histogramBytes = buffer.remaining();
        if (type.hasChecksum())
            histogramBytes -= CHECKSUM_LENGTH;
        // The remainder after the checksum must divide evenly into 8-byte timestamp/count pairs;
        // 12 leftover bytes, for instance, is rejected.
        if (histogramBytes < 0 || (8*(histogramBytes/8)) != histogramBytes)
            throw new ParseException("Invalid histogram size " + histogramBytes + " bytes, expected positive multiple of " + 8);
        int histogramSize = histogramBytes/8;
        // Each histogram entry accounts for at least one distinct minute, so there can never be
        // more entries than events.
        if (histogramSize > eventCount) throw new ParseException("Histogram larger than number of events");
        timestampHistogram = new HashMap<Integer,Integer>(4);
        int histogramTotalCount = 0;
        for (int i=0; i<histogramSize; ++i) {
            int timestamp = buffer.getInt();
            int count = buffer.getInt();
            histogramTotalCount += count;
            timestampHistogram.put(timestamp, count);
        }
        // The counts are summed as read, so an empty histogram is only accepted when eventCount is
        // zero.
        if (histogramTotalCount != eventCount)
            throw new ParseException("Timestamp histogram count mismatch");

        // The digest is the last 16 bytes and is read only for types where hasChecksum is true,
        // i.e. uncompressed ones.
        if (type.hasChecksum()) {
            checksum = new byte[CHECKSUM_LENGTH];
            buffer.get(checksum);
        } else {
            checksum = null;
        }

        /** make buffer readable */
        buffer.rewind();
    }
    
    /**
     * determine if this batch is older than the threshold time in minutes
     * @param dataStaleThreshold - minutes. negative value will not stale 
     * @return true is all event in batch is older than dataStaleThreshold, false otherwise 
     */
    public boolean isStale(int dataStaleThreshold) {
    	// A negative threshold turns staleness off, so such batches are never reported stale.
    	if (dataStaleThreshold < 0) {
    		return false;
    	}
    	// Converts the clock to minutes and subtracts the threshold. Example: at minute 1000 with
    	// a threshold of 5 the cutoff is 995; a timestamp of 996 keeps the batch fresh, while 995
    	// or earlier counts as stale.
    	final long current = System.currentTimeMillis()/Konstants.MILLI_IN_MINUTE - dataStaleThreshold; 
        for (Integer time : timestampHistogram.keySet()) {
        	// One timestamp newer than the cutoff is enough to return false. An empty histogram
        	// leaves the loop unrun and reports stale.
        	if (current < time) {
        		return false;
        	}
        }
        return true;
    }

    /** Return object descriptors for debugging */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName()).append("[");
        sb.append("type=").append(type).append(" ");
        // The constructor rewinds but never changes the limit, so this is the full batch length,
        // header through checksum.
        sb.append("nBytes=").append(buffer.limit()).append(" ");
        sb.append("eventCount=").append(eventCount).append(" ");
        sb.append("bodyLength=").append(bodyLength).append(" ");
        sb.append("buffer=").append(buffer.getClass().getName()).append(" ");
        sb.append("timestampHistogram=").append(timestampHistogram).append(" ");
        if (null != checksum) {
            sb.append("checksum=0x");
            Formatter f = new Formatter(sb);
            for (byte b : checksum) f.format("%02x", b);
            f.close();
        } else {
            sb.append("checksum=").append("null");
        }
        sb.append("]");
        return sb.toString();
    }

    /** Iterate on the event data in this batch */
    public Iterator<ByteBuffer> iterator() {
        // The two paths return buffers with different lifetimes: plain iteration slices the batch
        // itself, while compressed iteration creates new arrays or overwrites the shared event
        // buffer.
        return type.isCompressed() ? compressedDataIterator() : dataIterator();
    }

    /** Current event batch type */
    public EventBatchType getType() { return type; }

    /** Number of individual events in this batch */
    public int size() { return eventCount; }

    /** ByteBuffer containing the raw bytes making up this batch */
    public ByteBuffer getByteBuffer() { return buffer.asReadOnlyBuffer(); }

    /** Map from 1-minute timestamps to counts in this batch */
    public Map<Integer, Integer> getTimestampHistogram() {
        return Collections.unmodifiableMap(timestampHistogram);
    }


    /**
     * Digests only the body bytes, taken from a read-only copy so contentBuffer's position stays
     * put, and compares against the stored trailer. Compressed types have no stored digest, so
     * calling this on them throws.
     */
    public boolean checksumMatches() {
        if (null == checksum || type.isCompressed())
            throw new UnsupportedOperationException("This batch type does not support checksum");
        MessageDigest digester = Utils.getMd5Digest();
        digester.update(contentBuffer.asReadOnlyBuffer());
        return Arrays.equals(checksum, digester.digest());
    }

    public ByteBuffer dataByteBuffer() {
        // Uncompressed bodies are returned without copying; compressed bodies are fully inflated
        // into memory below.
        if (!type.isCompressed()) return contentBuffer.asReadOnlyBuffer();
        try {
            InputStream in = new GZIPInputStream(new ByteBufferInputStream(contentBuffer));
            try {
                // Exposes the protected buf and count so the inflated bytes are wrapped in place
                // instead of being copied again by toByteArray.
                class ByteBufferOutputStream extends ByteArrayOutputStream {
                    ByteBuffer toByteBuffer() {
                        return ByteBuffer.wrap(buf, 0, count).asReadOnlyBuffer();
                    }
                }
                ByteBufferOutputStream out = new ByteBufferOutputStream();
                try {
                    byte[] buff = new byte[8192];
                    int len;
                    // Reads until the gzip stream reports end of data; the whole decompressed body
                    // has to fit in a single byte array.
                    for (len = in.read(buff); len != -1; len = in.read(buff)) {
                        out.write(buff, 0, len);
                    }
                    return out.toByteBuffer();
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    //
    // Iterators
    //

    private Iterator<ByteBuffer> dataIterator() {
        // A private read-only cursor lets several iterators run over the same batch without
        // sharing a position.
        final ByteBuffer body = contentBuffer.asReadOnlyBuffer();
        return new Iterator<ByteBuffer>()  {
            public boolean hasNext() {
                return body.hasRemaining();
            }
            public ByteBuffer next() {
                // The slice begins at the current event, so the absolute offsets below are
                // relative to that event's header.
                ByteBuffer result = body.slice();
                // The 6-byte event header is a short version followed by the int data length; the
                // length is read without moving the slice's position.
                int eventDataLength = result.getInt(EVENT_HEADER_FIELD_LENGTH_OFFSET);
                int eventLength = EVENT_HEADER_LENGTH + eventDataLength;
                result.limit(eventLength);
                // Advancing by header plus data moves the cursor to the next event. Example: a
                // data length of 20 moves it 26 bytes.
                body.position(body.position() + eventLength);
                return result;
            }
            public void remove() {
                throw new UnsupportedOperationException("Remove not supported");
            }
        };
    }

    private Iterator<ByteBuffer> compressedDataIterator() {
        final InputStream rawStream;
        try {
            rawStream = new GZIPInputStream(new ByteBufferInputStream(contentBuffer));
        } catch (IOException e) {
            throw new RuntimeException("Unable to decompress batch", e);
        }
        // A one-byte pushback lets hasNext peek for end of stream without consuming the first byte
        // of the next event header.
        final PushbackInputStream pbStream = new PushbackInputStream(rawStream, 1);
        final DataInputStream stream = new DataInputStream(pbStream);

        return new Iterator<ByteBuffer>()  {
            private boolean closed;
            public boolean hasNext() {
                if (closed) return false;
                try {
                    // At end of stream the iterator marks itself closed and closes the
                    // decompressor, so later hasNext calls return false without touching the
                    // stream.
                    int read = pbStream.read();
                    if (read == -1) {
                        closed = true;
                        stream.close();
                        return false;
                    }
                    pbStream.unread(read);
                    return true;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            public ByteBuffer next() {
                try {
                    short version = stream.readShort();
                    int dataLength = stream.readInt();
                    // Rejecting lengths near Integer.MAX_VALUE keeps totalLength from overflowing
                    // when the 6 header bytes are added.
                    if (dataLength < 0 || dataLength > Integer.MAX_VALUE - EVENT_HEADER_LENGTH)
                        throw new IOException("Invalid event data length " + dataLength);
                    int totalLength = EVENT_HEADER_LENGTH + dataLength;
                    ByteBuffer result;
                    // With a shared buffer, each call to next overwrites the buffer that the
                    // previous call returned, so callers must finish with an event before
                    // advancing.
                    if (EventBatch.this.eventBuffer != null) {
                    	if (totalLength > EventBatch.this.eventBuffer.capacity())
                    		throw new IOException("Event data length " + dataLength + " exceeds event buffer capacity");
                    	EventBatch.this.eventBuffer.clear();
                    	result = EventBatch.this.eventBuffer;
                    	result.putShort(version).putInt(dataLength);
                    	// Writes the data straight into the backing array right after the 6 header
                    	// bytes, so the shared buffer must be array-backed and large enough, which
                    	// the capacity check above enforces.
                    	stream.readFully(result.array(), EVENT_HEADER_LENGTH, dataLength);
                    } else {
                    	result = ByteBuffer.wrap(readEventBytes(stream, version, dataLength));
                    }
                    // Both branches end with position 0 and limit set to header plus data, so
                    // callers always see exactly one event.
                    result.rewind();
                    result.limit(totalLength);
                    return result;
                } catch (IOException e) {
                    throw new RuntimeException("Error reading event data from batch", e);
                }
            }
            public void remove() {
                throw new UnsupportedOperationException("Remove not supported");
            }
        };
    }

    /**
     * Rebuilds the 6-byte header in front of the data so the result looks like an uncompressed
     * event.
     */
    private static byte[] readEventBytes(DataInputStream stream, short version, int dataLength) throws IOException {
        // The initial capacity is capped, so a large declared length only grows the array as bytes
        // actually arrive.
        ByteArrayOutputStream out = new ByteArrayOutputStream(EVENT_HEADER_LENGTH + Math.min(dataLength, 8192));
        out.write(ByteBuffer.allocate(EVENT_HEADER_LENGTH).putShort(version).putInt(dataLength).array());
        byte[] chunk = new byte[8192];
        int remaining = dataLength;
        // A stream that ends before dataLength bytes have been read raises EOFException, which
        // next wraps in a RuntimeException.
        while (remaining > 0) {
            int len = stream.read(chunk, 0, Math.min(chunk.length, remaining));
            if (len == -1) throw new EOFException();
            out.write(chunk, 0, len);
            remaining -= len;
        }
        return out.toByteArray();
    }

}
