package com.yahoo.dhrainbow.util;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Reads a ByteBuffer from its position up to its limit.  The stream reads
 * its own view of the buffer, so the caller's buffer does not move.
 */
public class ByteBufferInputStream extends InputStream {

  private ByteBuffer buffer = null;

  public ByteBufferInputStream() {
  }

  public ByteBufferInputStream(ByteBuffer buffer) {
    set(buffer);
  }

  public void set(ByteBuffer buffer) {
    this.buffer = buffer.duplicate();
  }

  public int read() {
    return buffer.hasRemaining() ? buffer.get() & 0xff : -1;
  }

  public int read(byte[] b, int off, int len) {
    if (len == 0)
      return 0;
    if (!buffer.hasRemaining())
      return -1;
    len = Math.min(len, buffer.remaining());
    buffer.get(b, off, len);
    return len;
  }

  public int available() {
    return buffer.remaining();
  }
}
