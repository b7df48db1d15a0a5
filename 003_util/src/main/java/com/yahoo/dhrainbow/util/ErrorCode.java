/*
 * Supplies the numeric code that AlertLogger prefixes to messages.
 */
package com.yahoo.dhrainbow.util;

public interface ErrorCode {
  public int getCode();
}
