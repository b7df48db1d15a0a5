/*
 * Module categories, whose ordinals form the high byte of error codes.
 */
package com.yahoo.dhrainbow.util;

public enum ErrorCodeCategory {
  CLIENT_API,
  COUNTER_WEBSERVICE,
  GRID_DELIVERY_AGENT,
  HTTP_FORWARDER,
  JDISC_SERVER,
  MINUTE_FILE_SPOOLER,
  SMQ,
  STREAMING_DELIVERY_AGENT,
  TLV_TO_AVRO,
  UTIL,
  UTIL_PLATFORM,
  UTIL_CONFIG,
  YJAVA_LOG_TRANSFORM,
  YJAVA_YROBOT,
  STREAMING_TRACK_HANDLER,
  STREAMING_FILTER;

  public int getCode(Enum<? extends ErrorCode> subcode) {
    // For example, UTIL (ordinal 9) with subcode ordinal 3 gives (137 << 8) | 3 = 35075.
    // Reordering constants changes the codes.
    return (128 + ordinal()) << (Byte.SIZE) | subcode.ordinal();
  }
}
