/*
 * Checks that AlertLogger writes each error as one line in a single file under its folder, tagged
 * with the logging class and a numeric code, and drops a repeat within its window. Also checks
 * that SimpleCache evicts entries by recency and by expiry.
 */
package com.yahoo.dhrainbow.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.slf4j.LoggerFactory;

public class AlertLoggerTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void writesErrorsWithTheirCodeAndSourceOnceWithinTheWindow() throws IOException {
    AlertLogger alerts = new AlertLogger(LoggerFactory.getLogger(AlertLoggerTest.class), folder.getRoot(), 60, true);
    alerts.error(UtilErrorCode.SPOOL_FILE_DELETE, "disk {} full", "sda");
    // This identical repeat is expected to be suppressed, so only two lines result.
    alerts.error(UtilErrorCode.SPOOL_FILE_DELETE, "disk {} full", "sda");
    alerts.error(UtilErrorCode.SPOOL_QUOTA_EXCEEDED, "quota");

    File[] files = folder.getRoot().listFiles();
    assertEquals(1, files.length);
    List<String> lines = Files.readAllLines(files[0].toPath());
    assertEquals(2, lines.size());
    assertTrue(lines.get(0), lines.get(0).contains(":" + AlertLoggerTest.class.getName() + ":"));
    // From ERROR onward, the line holds the code after '#', then the message with {} filled from
    // the argument.
    assertEquals("ERROR: #35075 disk sda full", lines.get(0).substring(lines.get(0).indexOf("ERROR")));
    assertEquals("ERROR: #35079 quota", lines.get(1).substring(lines.get(1).indexOf("ERROR")));
  }

  @Test
  public void cacheDropsTheLeastRecentlyUsedAndExpiredEntries() {
    SimpleCache<String, Integer> cache = new SimpleCache<String, Integer>(2, 60);
    cache.put("a", 1);
    cache.put("b", 2);
    // Reading "a" marks it recently used, so adding "c" evicts "b".
    cache.get("a");
    cache.put("c", 3);
    assertEquals(null, cache.get("b"));
    assertEquals(Integer.valueOf(1), cache.get("a"));
    assertEquals(Integer.valueOf(3), cache.get("c"));

    // With a lifetime of 0, an entry is already expired when read.
    SimpleCache<String, Integer> expiring = new SimpleCache<String, Integer>(2, 0);
    expiring.put("a", 1);
    assertEquals(null, expiring.get("a"));
  }
}
