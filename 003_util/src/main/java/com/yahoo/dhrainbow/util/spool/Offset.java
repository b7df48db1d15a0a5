/*
 * Holds a spool position as a file number plus a byte offset inside that file, both starting at
 * zero, for subclasses to persist.
 */
package com.yahoo.dhrainbow.util.spool;

/**
 * Manages the offset into files (for spooling the buffer).
 */
public class Offset {
	protected long byteOffset = 0L;
	protected long fileOffset = 0L;

	public long getByteOffset() {
		return byteOffset;
	}

	public long getFileOffset() {
		return fileOffset;
	}

	public void setByteOffset(long byteOffset) {
		this.byteOffset = byteOffset;
	}

	public void setFileOffset(long fileOffset) {
		this.fileOffset = fileOffset;
	}

	public void incrementByteOffset(long delta) {
		byteOffset += delta;
	}

	/**
	 * Leaves byteOffset untouched; callers reset it themselves.
	 */
	public void incrementFileOffset() {
		fileOffset++;
	}

	public String toString() {
		return "File: " + fileOffset + " Byte: " + byteOffset;
	}
}
