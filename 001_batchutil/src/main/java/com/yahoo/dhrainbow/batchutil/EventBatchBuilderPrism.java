package com.yahoo.dhrainbow.batchutil;

import com.yahoo.dhrainbow.util.Utils;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Builds Prism type batches in place within a single buffer.
 * Callers write each event into the buffer returned by getContentBuffer,
 * then call recordEvent, and finally getFinalBatch to obtain the batch.
 * 
   * @see EventBatch
   * 
   * @see EventBatchType
   *
   */
public class EventBatchBuilderPrism {
	protected ByteBuffer fullBuffer = null;
	protected ByteBuffer contentBuffer = null; // point - content block base offset
	protected int events;
	protected final int defaultBufferSize;

    protected static final int BATCH_HEADER_LENGTH  = 10;
    protected static final int CHECKSUM_LENGTH = 16;
    protected static final int EVENT_HEADER_LENGTH = 6;
    protected static final int HISTOGRAM_BUCKET_SIZE = 8;
    /**
     * Reserved at the end of the buffer: one 16-byte checksum plus one 8-byte histogram bucket, 24
     * bytes.
     */
    protected static final int TRAILER_LENGTH = (CHECKSUM_LENGTH + HISTOGRAM_BUCKET_SIZE);
	/**
	 * PRISM_UFF is uncompressed, so readers expect the checksum trailer.
	 */
	protected static short batchType =  EventBatchType.PRISM_UFF.getId();
	MessageDigest digester = Utils.getMd5Digest();
	
	/**
	 * @param size - default buffer size, used when no buffer has been set
	 */
	public EventBatchBuilderPrism (int size) {
		defaultBufferSize = size;
	}

	public EventBatchBuilderPrism() {
		this(0);
	}
	
	/**
	 * Allocates a new heap buffer for the batch
	 * @param size of buffer to allocate
	 */
	public void allocateBuffer(int size) {
		if (size < 32) {
			throw new IllegalArgumentException("EventBatchBuilderNocopy buffer too small");
		}
		fullBuffer = ByteBuffer.allocate(size);
		reset();
	}
 
	/**
	 * Uses the given array as the batch buffer. Any batch in progress is lost.
	 * @param buf
	 */
	public void wrapBuffer(byte[] buf) {
		// 40 bytes is a 10-byte header, a 24-byte trailer and room for one 6-byte event header.
		if (buf.length < 40) {
			throw new IllegalArgumentException("EventBatchBuilderNocopy buffer too small");
		}
		fullBuffer = ByteBuffer.wrap(buf);
		reset();
	}
	
	/**
	 * Places the object in a new packaging state and clears event count.
	 */
	public void reset() {
		// Content window lies between header and trailer, e.g. capacity 1024 gives 990 bytes. The
		// slice makes positions relative to the body start.
		fullBuffer.position(BATCH_HEADER_LENGTH);
		fullBuffer.limit(fullBuffer.capacity()-TRAILER_LENGTH);
		contentBuffer = fullBuffer.slice();
		events = 0;
	}
	
	
	/**
	 * @return get the current ByteBuffer of unassigned space.
	 * This has the property of allocating a default buffer if none is present.
	 * This also takes the property of returning null if the buffer has gotten full.
	 * 
	 * This buffer is where callers do whatever writing they must, and then calls 
	 * recordEvent last. 
	 */
	public ByteBuffer getContentBuffer() {
		
		if ( contentBuffer == null) {
			// With the no-argument constructor the default size is 0, and this throws
			// IllegalArgumentException.
			allocateBuffer(defaultBufferSize);
		}
		
		int available = contentBuffer.limit() - contentBuffer.position();

		if (available < EVENT_HEADER_LENGTH) {
			// null means no room left even for an event header.
			return null;
		}
		
		// The slice starts at the next free byte; writing to it does not advance contentBuffer,
		// recordEvent does.
		return contentBuffer.slice();
	}
	
	/**
	 * Record a record. This *must* be performed, after and only after...
	 * @param size a record has been added directly in the spot you got by calling 
	 * getContentBuffer.
	 */
	public void recordEvent(int size) {
		if (contentBuffer == null)  {
			throw new IllegalArgumentException( "recordEvent without allocating buffer" );
		}
		
		int pos = contentBuffer.position();
		int available = contentBuffer.limit() - pos;
		
		if (available < size) {
			throw new IllegalArgumentException( "Attempt to over-fill buffer" );
		}
		contentBuffer.position(pos + size);
		events++;
	}
	
	/**
	 * @return Space left within the current ByteBuffer.
	 * Allocate default buffers beforehand before using this
	 */
	public int getAvailableSpace() {
		if ( contentBuffer == null) {
			allocateBuffer(defaultBufferSize);
		}
		return contentBuffer.remaining();
	}

	/**
	 * @return Construct the full, final, ByteBuffer block, and set 
	 * the size fields
	 * If the buffer is empty, null is returned for a vacuous batch 
	 * 
	 * When this returned, callers can safely use the ByteBuffer until 
	 * such time as the backing buffer is reused.
	 * 
	 */
	public ByteBuffer getFinalBatch() {
	    // The position within the content slice equals the number of body bytes recorded.
	    int contentBytes = contentBuffer == null ? 0 : contentBuffer.position();
	    
	    if (contentBytes <= 0) {
	    	return null;
	    }
	    
	    fullBuffer.rewind();

	    // Restores full capacity so the trailer can be written past the content limit.
	    fullBuffer.limit(fullBuffer.capacity());
	    fullBuffer.putShort(batchType);
	    fullBuffer.putInt(events);
	    fullBuffer.putInt(contentBytes);
	    // The trailer goes right after the content, so a batch with 100 content bytes is 10 + 100
	    // + 24 = 134 bytes.
	    fullBuffer.position(contentBytes+BATCH_HEADER_LENGTH);
	    // single histogram bucket: timestamp 0 holding all events
	    fullBuffer.putInt(0);
	    fullBuffer.putInt(events);
	    
	    digester.reset();
	    // The digest reads the backing array, which exists for both allocated and wrapped buffers.
	    digester.update(fullBuffer.array(), BATCH_HEADER_LENGTH, contentBytes);

	    fullBuffer.put(digester.digest());
	    fullBuffer.limit(fullBuffer.position());
	    fullBuffer.rewind();
	    
	    /** Drop references so the returned buffer is not written to again */
	    ByteBuffer ret = fullBuffer;
	    // Afterwards the next getContentBuffer or getAvailableSpace allocates a default-sized
	    // buffer unless a new one is set.
	    fullBuffer = null;
	    contentBuffer = null;

	    return ret;
	}
	
	/**
	 * debug (tests mostly)
	 * @return get current number of accumulated events
	 */
	public int getEventCount() {
		return events;
	}
}
