/*
 * Util module error codes in the UTIL category; for example, FILE_COUNTER_INCREMENT (ordinal 0)
 * becomes 35072.
 */
package com.yahoo.dhrainbow.util;

public enum UtilErrorCode implements ErrorCode {
  FILE_COUNTER_INCREMENT,
  FILE_COUNTER_CLOSE,
  SPOOL_FILE_CLOSE,
  SPOOL_FILE_DELETE,
  SPOOL_FILE_BAD_FOOTER_MAGIC,
  SPOOL_FILE_BAD_LENGTH,
  SPOOL_FILE_BAD_HEADER_MAGIC,
  SPOOL_QUOTA_EXCEEDED;

  @Override
  public int getCode() {
    return ErrorCodeCategory.UTIL.getCode(this);
  }
}
