/*
 * Names the three batch kinds by the 16-bit id that opens a batch header; the compressed flag
 * decides both gzip decoding and, conversely, whether a trailing checksum is present.
 */
package com.yahoo.dhrainbow.util.batch;

public enum EventBatchType {
	/** Emitter to router batch */
	EMITTER_ROUTER((short) 0xf169, false),
	/** Router to gateway batch */
	ROUTER_GATEWAY((short) 0xf19d, true),
	/** Prism to UFF batch */
	PRISM_UFF((short) 0xf1b2, false);

	private final short id;
	private final boolean compressed;

	/**
	 * Returns null for an unknown id, which EventBatch turns into a ParseException.
	 */
	public static EventBatchType lookupId(final short id) {
		for (final EventBatchType t : values()) {
			if (t.id == id) {
				return t;
			}
		}
		return null;
	}

	public short getId() {
		return id;
	}

	public boolean hasChecksum() {
		return !compressed;
	}
	public boolean isCompressed() {
		return compressed;
	}

	private EventBatchType(short id, boolean compressed) {
		this.id = id;
		this.compressed = compressed;
	}

}
