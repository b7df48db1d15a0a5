/*
 * Lists the batch kinds with their 16-bit wire identifiers. The compressed flag decides gzip use,
 * and its inverse decides whether a 16-byte checksum trailer is present.
 */
package com.yahoo.dhrainbow.batchutil;

/** Batch type identifiers */
public enum EventBatchType {

    /** Emitter to router batch */
    EMITTER_ROUTER          ((short)-3735, false),

    /** Router to gateway batch (compressed) */
    ROUTER_GATEWAY          ((short)-3683, true),

    /** Prism-specific ingress batch */
    PRISM_UFF          		((short)-3662, false),
    
    
;

    /**
     * A linear search over values(); an unknown id returns null, which the EventBatch constructor
     * turns into a ParseException.
     */
    public static EventBatchType lookupId(short id) {
        for (EventBatchType c : values())
            if (c.id == id) return c;
        return null;
    }

    public short getId() { return id; }
    public boolean hasChecksum() { return !compressed; }
    public boolean isCompressed() { return compressed; }

    EventBatchType(short id, boolean compressed) {
        this.id = id;
        this.compressed = compressed;
    }

    private final short id;
    private final boolean compressed;
}
