/*
 * Static helpers that read environment variables with defaults, resolve the install root, and
 * create MD5 digests.
 */
package com.yahoo.dhrainbow.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {

  private static final String ROOT = "ROOT";
  private static final String DEFAULT_ROOT = "/home/y/";

  public static String getEnv(String variableName, String defaultValue) {
    String value = System.getenv(variableName);
    return value != null ? value : defaultValue;
  }

  public static long getEnvLong(String variableName, long defaultValue) {
    String value = System.getenv(variableName);
    // An empty value counts as unset here, though getEnv returns it as it is. Non-numeric text
    // throws NumberFormatException.
    return value != null && ! value.equals("") ? Long.parseLong(value) : defaultValue;
  }

  public static int getEnvInt(String variableName, int defaultValue) {
    String value = System.getenv(variableName);
    return value != null && ! value.equals("") ? Integer.parseInt(value) : defaultValue;
  }

  public static String getRoot() {
    // The ROOT environment variable overrides the default root.
    return getEnv(ROOT, DEFAULT_ROOT);
  }

  public static MessageDigest getMd5Digest() {
    try {
      // A new instance is returned on each call, because MessageDigest keeps state between
      // updates.
      return MessageDigest.getInstance("MD5");
    } catch (NoSuchAlgorithmException e) {
      /* This exception should never happen.  But if it does, throw a runtime exception. */
      throw new RuntimeException(e);
    }
  }
}
