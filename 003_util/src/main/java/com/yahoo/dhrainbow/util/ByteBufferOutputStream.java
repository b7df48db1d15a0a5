/*
 * Adapts an OutputStream onto a caller-supplied ByteBuffer, so stream-based writers fill the
 * buffer from its current position. Each write checks the remaining space first and throws
 * BufferOverflowException instead of writing part of the data. set must be called before writing
 * and can point the stream at another buffer.
 */
package com.yahoo.dhrainbow.util;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ByteBufferOutputStream extends OutputStream {

  public static class BufferOverflowException extends IOException {

	private static final long serialVersionUID = 1L;

	public BufferOverflowException(String message) {
      super(message);
    }
  }

  private ByteBuffer buffer = null;

  public void set(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public void write(byte[] b) throws IOException {
    if (b.length > buffer.remaining())
      throw new BufferOverflowException("ByteBuffer is not large enough.");
    buffer.put(b);
  }

  public void write(byte[] b, int off, int len) throws IOException {
    // Only len is checked here; the bounds of off and len within b are left to ByteBuffer.put.
    if (len > buffer.remaining())
      throw new BufferOverflowException("ByteBuffer is not large enough.");
    buffer.put(b, off, len);
  }

  public void write(int b) throws IOException {
    if (1 > buffer.remaining())
      throw new BufferOverflowException("ByteBuffer is not large enough.");
    buffer.put((byte) b);
  }

}
