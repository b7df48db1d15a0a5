/*
 * Parses one binary event batch: a 10-byte header (type id, event count, body length), the event
 * body, a timestamp histogram of int pairs, and a 16-byte checksum for types that carry one. The
 * constructor validates this layout up front and splits it into a body view, the histogram map and
 * the checksum, failing with ParseException on any mismatch. The batch then acts as a read-only
 * collection of events: iterator() either slices events straight out of the body or streams them
 * from a gzip-compressed body, depending on the type. isStale reads only the histogram, and
 * checksumMatches reads only the body.
 */
package com.yahoo.dhrainbow.util.batch;

import com.yahoo.dhrainbow.util.ByteBufferInputStream;
import com.yahoo.dhrainbow.util.Konstants;
import com.yahoo.dhrainbow.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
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

public class EventBatch extends AbstractCollection<ByteBuffer> {
	/**
	 * Short type id plus int event count plus int body length: 2 + 4 + 4 bytes.
	 */
	private static final int BATCH_HEADER_LENGTH = 10;
	private static final int CHECKSUM_LENGTH = 16;
	/**
	 * Each event starts with a 2-byte version and a 4-byte data length, so the length field sits
	 * at offset 2.
	 */
	private static final int EVENT_HEADER_LENGTH = 6;
	private static final int EVENT_HEADER_FIELD_LENGTH_OFFSET = 2;
	/**
	 * A duplicate of the caller's buffer, so parsing moves this position and never the caller's;
	 * it is rewound once the constructor finishes.
	 */
	private final ByteBuffer buffer;
	/**
	 * Body only: position 0 and limit bodyLength, sharing bytes with the source buffer.
	 */
	private final ByteBuffer contentBuffer;
	private final EventBatchType type;
	private final byte[] checksum;
	private final int eventCount;
	private final int bodyLength;
	private final Map<Integer, Integer> timestampHistogram;
	/**
	 * Optional reusable buffer for the compressed iterator; each next() clears and overwrites it,
	 * so an event returned from it is only valid until the following call.
	 */
	private ByteBuffer eventBuffer;

	public EventBatch(ByteBuffer srcBuffer) throws ParseException {
		this(srcBuffer, null);
	}

	public EventBatch(ByteBuffer srcBuffer, ByteBuffer eventBuffer) throws ParseException {
		this.eventBuffer = eventBuffer;
		// Rewinding starts the parse at byte 0 whatever the caller's position was; the source
		// limit is kept, so bytes past it are ignored.
		this.buffer = srcBuffer.duplicate();
		this.buffer.rewind();
		// Covers the three header fields read just below.
		if (buffer.remaining() < BATCH_HEADER_LENGTH) {
			throw new ParseException("Buffer too short to contain event batch");
		}

		// Batch type
		final short typeId = buffer.getShort();
		type = EventBatchType.lookupId(typeId);
		if (type == null) {
			throw new ParseException("Unrecognized batch type identifier " + typeId);
		}

		// Event count
		eventCount = buffer.getInt();

		// Body length
		bodyLength = buffer.getInt();
		// The body must fit in what follows the header; a 100-byte batch leaves 90 bytes, so a
		// body length of 91 is rejected.
		if (bodyLength > buffer.remaining()) {
			throw new ParseException("Body length in header too large: " + bodyLength + ">" + buffer.remaining());
		}

		// Body
		contentBuffer = buffer.slice();
		contentBuffer.limit(bodyLength);
		buffer.position(buffer.position() + bodyLength);

		// Timestamp histogram
		int histogramBytes = buffer.remaining();
		if (type.hasChecksum()) {
			histogramBytes -= CHECKSUM_LENGTH;
		}
		// Two 32-bit ints, so 8 bytes per histogram entry.
		final int pairOfIntSize = 2 * Integer.SIZE / Byte.SIZE;
		final int histogramSize = histogramBytes / pairOfIntSize;
		// Example: 30 bytes left in a checksum type gives 14 histogram bytes; 14 / 8 = 1 and 1 * 8
		// != 14, so it is rejected.
		if (histogramSize < 0 || histogramSize * pairOfIntSize != histogramBytes) {
			throw new ParseException("Invalid histogram size " + histogramBytes + " bytes," +
					" expected positive multiple of " + pairOfIntSize);
		}
		if (histogramSize > eventCount) {
			throw new ParseException("Histogram larger than number of events");
		}
		timestampHistogram = new HashMap<Integer, Integer>(4);
		int histogramTotalCount = 0;
		// A repeated timestamp overwrites its map entry, but both counts are still added to the
		// total.
		for (int i = 0; i < histogramSize; ++i) {
			final int timestamp = buffer.getInt();
			final int count = buffer.getInt();
			histogramTotalCount += count;
			timestampHistogram.put(timestamp, count);
		}
		// Example: pairs (100, 3) and (101, 2) require an event count of 5.
		if (histogramTotalCount != eventCount) {
			throw new ParseException("Timestamp histogram count mismatch");
		}
		// Checksum
		if (type.hasChecksum()) {
			checksum = new byte[CHECKSUM_LENGTH];
			buffer.get(checksum);
		} else {
			checksum = null;
		}
		// Leaves the position at 0 so getByteBuffer and toString see the whole batch.
		buffer.rewind();
	}

	/**
	 * Stale only when every histogram timestamp is at or before now minus the threshold, both in
	 * minutes; with the current minute 1000 and threshold 5, timestamps {994, 996} are not stale
	 * because 996 > 995. An empty histogram counts as stale, and a negative threshold turns the
	 * check off.
	 */
	public boolean isStale(final int dataStaleThreshold) {
		if (dataStaleThreshold < 0) {
			// skip staleness check
			return false;
		}
		final long current = System.currentTimeMillis() / Konstants.MILLI_IN_MINUTE - dataStaleThreshold;
		for (final Integer time : timestampHistogram.keySet()) {
			if (current < time) {
				// at least one event is still not stale
				return false;
			}
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append("[");
		sb.append("type=").append(type).append(" "); //$NON-NLS-1$
		sb.append("nBytes=").append(buffer.limit()).append(" "); //$NON-NLS-1$
		sb.append("eventCount=").append(eventCount).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("bodyLength=").append(bodyLength).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("buffer=").append(buffer.getClass().getName()).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		sb.append("timestampHistogram=").append(timestampHistogram).append(" "); //$NON-NLS-1$ //$NON-NLS-2$
		if (checksum != null) {
			sb.append("checksum=0x"); //$NON-NLS-1$
			// The Formatter appends directly to sb, writing each checksum byte as two lowercase
			// hex digits.
			final Formatter f = new Formatter(sb);
			for (final byte b : checksum) {
				f.format("%02x", b); //$NON-NLS-1$
			}
			f.close();
		} else {
			sb.append("checksum=").append("null");
		}
		sb.append("]"); //$NON-NLS-1$
		return sb.toString();
	}

	@Override
	public Iterator<ByteBuffer> iterator() {
		return type.isCompressed() ? compressedDataIterator() : dataIterator();
	}

	public EventBatchType getType() {
		return type;
	}

	@Override
	public int size() {
		// Taken from the header, not from walking the events; the constructor only guarantees that
		// it equals the histogram total.
		return eventCount;
	}

	public ByteBuffer getByteBuffer() {
		return buffer.asReadOnlyBuffer();
	}

	/**
	 * @return Read-only timestamp histogram
	 */
	public Map<Integer, Integer> getTimestampHistogram() {
		return Collections.unmodifiableMap(timestampHistogram);
	}

	/**
	 * Compares the stored checksum with a digest of the body alone, not the header or histogram;
	 * it throws for types without a checksum.
	 */
	public boolean checksumMatches() {
		if (checksum == null || type.isCompressed()) {
			throw new UnsupportedOperationException("This batch type does not support checksum");
		}
		final MessageDigest digester = Utils.getMd5Digest();
		// A read-only view is digested so that contentBuffer's position does not move.
		digester.update(contentBuffer.asReadOnlyBuffer());
		return Arrays.equals(checksum, digester.digest());
	}

	/**
	 * Uncompressed bodies are returned as a view, and compressed ones are inflated fully into
	 * memory.
	 */
	public ByteBuffer dataByteBuffer() {
		if (!type.isCompressed()) {
			return contentBuffer.asReadOnlyBuffer();
		}
		try {
			final InputStream in = new GZIPInputStream(new ByteBufferInputStream(contentBuffer));
			try {
				// Wraps the stream's internal array and count directly, so no copy is made as
				// toByteArray would.
				class ByteBufferOutputStream extends ByteArrayOutputStream {
					ByteBuffer toByteBuffer() {
						return ByteBuffer.wrap(buf, 0, count).asReadOnlyBuffer();
					}
				}
				final ByteBufferOutputStream out = new ByteBufferOutputStream();
				try {
					final byte[] buff = new byte[8 * 1024];
					for (int len = in.read(buff); len != -1; len = in.read(buff)) {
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
			// Decompression errors surface as unchecked exceptions.
			throw new RuntimeException(e);
		}
	}

	public static class ParseException extends IOException {
		private static final long serialVersionUID = 1L;

		public ParseException(String message) {
			super(message);
		}
	}

	/**
	 * Walks the body by peeking at each event's length field; every event is a slice sharing body
	 * bytes, so a data length of 20 yields a 26-byte event, and the body then advances 26 bytes.
	 */
	private Iterator<ByteBuffer> dataIterator() {
		// Each iterator gets its own view, so iterators do not disturb one another or
		// contentBuffer.
		final ByteBuffer body = contentBuffer.asReadOnlyBuffer();
		return new Iterator<ByteBuffer>() {
			@Override
			public boolean hasNext() {
				return body.hasRemaining();
			}

			@Override
			public ByteBuffer next() {
				final ByteBuffer result = body.slice();

				// Peek at event length
				final int eventDataLength = result.getInt(EVENT_HEADER_FIELD_LENGTH_OFFSET);
				final int eventLength = EVENT_HEADER_LENGTH + eventDataLength;
				result.limit(eventLength);

				// Skip body to next event
				body.position(body.position() + eventLength);
				return result;
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Remove not supported");
			}
		};
	}

	/**
	 * Streams events out of the gzip body one at a time; a one-byte pushback lets hasNext detect
	 * the end without consuming data.
	 */
	private Iterator<ByteBuffer> compressedDataIterator() {
		final InputStream rawStream;
		try {
			// The GZIPInputStream constructor reads the gzip header, so a bad header fails here.
			rawStream = new GZIPInputStream(new ByteBufferInputStream(contentBuffer));
		} catch (final IOException e) {
			throw new RuntimeException("Unable to decompress batch", e);
		}
		final PushbackInputStream pbStream = new PushbackInputStream(rawStream, 1);
		final DataInputStream stream = new DataInputStream(pbStream);
		return new Iterator<ByteBuffer>() {
			private boolean closed;

			@Override
			public boolean hasNext() {
				if (closed) {
					return false;
				}
				try {
					// Reads one byte and pushes it back if present; at end of stream it closes the
					// stream and marks it closed, so later calls return false without touching it.
					final int read = pbStream.read();
					if (read == -1) {
						closed = true;
						stream.close();
						return false;
					} else {
						pbStream.unread(read);
						return true;
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}

			@Override
			public ByteBuffer next() {
				try {
					final short version = stream.readShort();
					final int dataLength = stream.readInt();
					final int totalLength = EVENT_HEADER_LENGTH + dataLength;
					final ByteBuffer result;
					// Reusing eventBuffer overwrites the previously returned event; it must be
					// array-backed and large enough, because the data is read into array().
					if (eventBuffer != null) {
						eventBuffer.clear();
						result = eventBuffer;
					} else {
						result = ByteBuffer.allocate(totalLength);
					}
					// Rebuilds the 6-byte event header so the event has the same layout as in an
					// uncompressed body, with the data copied in after it.
					result.
							putShort(version).
							putInt(dataLength);
					stream.readFully(result.array(), EVENT_HEADER_LENGTH, dataLength);
					// Position 0 and limit at the event's end, exposing exactly one event.
					result.rewind();
					result.limit(totalLength);
					return result;
				} catch (IOException e) {
					throw new RuntimeException("Error reading event data from batch", e);
				}
			}

			@Override
			public void remove() {
				throw new UnsupportedOperationException("Remove not supported");
			}
		};
	}
}
