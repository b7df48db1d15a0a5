/*
 * Collects event buffers together with per-minute counts and writes them out in the batch layout
 * that EventBatch parses: header, body, histogram entries, then a digest for uncompressed types.
 * Each add records one event under its minute; addAll appends another batch's whole decompressed
 * body as a single buffer and merges its histogram. Because of that, the event count comes from
 * the histogram, not from the number of buffers held. Both writeTo methods go through the list in
 * order, through gzip when the type is compressed.
 */
package com.yahoo.dhrainbow.batchutil;

import com.yahoo.dhrainbow.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * This builder allows construction of an EventBatch. Once 
 * the batch is constructed the output can be wriiten to a
 * stream or bytebuffer.
 */
public class EventBatchBuilder {
    private final EventBatchType type;
    private final List<ByteBuffer> eventList;
    /**
     * The counts in this map are the only source for the event count written into the header.
     */
    private final Map<Integer, Integer> timestampHistogram;

    public EventBatchBuilder(EventBatchType type) {
        this.type = type;
        this.eventList = new ArrayList<ByteBuffer>();
        this.timestampHistogram = new HashMap<Integer, Integer>();
    }

    /**
	 * @return the type
	 */
	public EventBatchType getType() {
		return type;
	}

	/** Total number of data bytes in this batch */
    public int getDataByteCount() {
        // Sums each buffer's limit, assuming its data starts at index 0; this matches the writers,
        // which rewind every buffer before writing.
        int dataSize = 0;
        for (ByteBuffer buffer : eventList)
            dataSize += buffer.limit();
        return dataSize;
    }

    /** Add an event data record to this batch */
    public void add(ByteBuffer event, int minuteTimestamp) {
        // The event buffer is stored by reference, not copied, so changes made to it before
        // writing show up in the output.
        eventList.add(event);
        Integer oldCount = timestampHistogram.get(minuteTimestamp);
        timestampHistogram.put(minuteTimestamp, oldCount != null ? oldCount + 1 : 1);
    }

    /** 
     * Add all the events (decompressed) from another Batch
     */
    public void addAll(EventBatch other) {
        // A whole batch goes in as one list entry holding all its events back to back, which is
        // why size() cannot use eventList.size().
        eventList.add(other.dataByteBuffer());
        // Merge timestamp histogram
        for (Map.Entry<Integer, Integer> entry : other.getTimestampHistogram().entrySet()) {
            Integer key = entry.getKey();
            Integer value = timestampHistogram.get(key);
            timestampHistogram.put(key, value != null ? value + entry.getValue() : entry.getValue());
        }
    }

    /** timestamped event count histogram of the events in this batch */
    public Map<Integer, Integer> getTimestampHistogram() {
        return Collections.unmodifiableMap(timestampHistogram);
    }
    /** Write out this batch */
    @Deprecated
    public void writeTo(OutputStream out) throws IOException {
        // The header is written big-endian, the same byte order that EventBatch reads with
        // ByteBuffer.getShort and getInt.
        DataOutputStream stream = new DataOutputStream(out);
        stream.writeShort(type.getId());
        stream.writeInt(size());
        // The digest is created only for uncompressed types; compressed types send null to
        // writeEvents.
        MessageDigest digester = (type.hasChecksum() ? Utils.getMd5Digest() : null);
        if (type.isCompressed()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            GZIPOutputStream compressedStream = new GZIPOutputStream(buffer);
            WritableByteChannel channel = Channels.newChannel(compressedStream);
            writeEvents(channel, digester);
            // finish flushes the gzip trailer so buffer.size() gives the full compressed length
            // for the header's body-length field.
            compressedStream.finish();
            stream.writeInt(buffer.size());
            buffer.writeTo(stream);
        } else {
            stream.writeInt(getDataByteCount());
            WritableByteChannel channel = Channels.newChannel(stream);
            writeEvents(channel, digester);
        }
        // Histogram entries come out in HashMap order; the reader loads them into a map, so their
        // order does not matter.
        for (Map.Entry<Integer, Integer> pair : timestampHistogram.entrySet()) {
            stream.writeInt(pair.getKey());
            stream.writeInt(pair.getValue());
        }
        if (digester != null) stream.write(digester.digest());
    }

    /**
     * Copies the internal array straight into the target ByteBuffer, avoiding the extra copy that
     * toByteArray would make.
     */
    private static class WritingByteArrayOutputStream extends ByteArrayOutputStream {
        public void writeTo(ByteBuffer buffer) {
            buffer.put(this.buf, 0, this.count);
        }
    }

    /** Write out this batch */
    public void writeTo(ByteBuffer out) throws IOException {
        // The target needs room for the whole batch; ByteBuffer put calls throw
        // BufferOverflowException once it is full.
        out.putShort(type.getId());
        out.putInt(size());
        MessageDigest digester = (type.hasChecksum() ? Utils.getMd5Digest() : null);
        if (type.isCompressed()) {
            WritingByteArrayOutputStream buffer = new WritingByteArrayOutputStream();
            GZIPOutputStream compressedStream = new GZIPOutputStream(buffer);
            WritableByteChannel channel = Channels.newChannel(compressedStream);
            // No digest is passed here because compressed types carry no checksum trailer.
            writeEvents(channel, null);
            compressedStream.finish();
            out.putInt(buffer.size());
            buffer.writeTo(out);
        } else if (type.hasChecksum()) {
            out.putInt(getDataByteCount());
            // Each event is copied from index 0 and then rewound so the same bytes are fed to the
            // digest, giving a checksum over the body that EventBatch.checksumMatches can verify.
            for(ByteBuffer e: eventList) {
                ByteBuffer data = e.duplicate();
                data.rewind();
                out.put(data);
                data.rewind();
                digester.update(data);
            }
        } else {
            throw new RuntimeException("Invalid batch type");
        }
        for (Map.Entry<Integer, Integer> pair : timestampHistogram.entrySet()) {
            out.putInt(pair.getKey()).putInt(pair.getValue());
        }
        if (digester != null) out.put(digester.digest());
    }


    /**
     * Writes each buffer from index 0 to its limit through a duplicate, so the stored buffers keep
     * their own positions.
     */
    protected void writeEvents(WritableByteChannel channel, MessageDigest digester) throws IOException {
        for (ByteBuffer event : eventList) {
            ByteBuffer data = event.duplicate();
            data.rewind();
            final int count = channel.write(data);
            // After the rewind, data.limit() equals the byte count expected, so a short channel
            // write is reported as an IOException.
            if (count != data.limit())
                throw new IOException("Unable to finish write");
            if (digester != null) {
                data.rewind();
                digester.update(data);
            }
        }
    }

	/**
	 * Example: after add calls at minute 7, 7 and 8 the histogram is {7=2, 8=1} and this returns
	 * 3.
	 */
	public int size() {
		int eventCount=0;
		for ( int n : timestampHistogram.values()) {
			eventCount += n;
		}
		return eventCount;
	}
}
