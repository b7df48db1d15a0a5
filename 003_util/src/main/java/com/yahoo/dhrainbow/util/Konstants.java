/*
 * Shared constants: a 1 MiB message limit, record version markers, and milliseconds per minute.
 */
package com.yahoo.dhrainbow.util;

public final class Konstants {
  public static final int MAX_MESSAGE_SIZE = 1024 * 1024;

  public static final short AVRO_EVENT_RECORD_VERSION = -3716;
  public static final short BYTEBLOB_EVENT_RECORD_VERSION = -3715;
  public static final short EVENT_RECORD_VERSION = -3714;

  public static final long MILLI_IN_MINUTE = 60 * 1000;
}
