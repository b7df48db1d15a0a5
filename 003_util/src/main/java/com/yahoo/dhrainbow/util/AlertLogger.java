/*
 * Sends error messages both to a wrapped SLF4J logger and to a daily alert file, with each message
 * prefixed by "#" and its numeric error code. Each error overload formats the message, logs it,
 * then hands it to alert. Alert uses a per-instance repeat cache to hold back identical messages
 * within a time window, and once the window has passed it adds a repeat count. File output goes
 * through static state shared by every instance: one writer and its current file, reopened when
 * the UTC date changes and guarded by a class-level lock.
 */
package com.yahoo.dhrainbow.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;
import org.slf4j.spi.LocationAwareLogger;

public class AlertLogger {
  /**
   * At most this many distinct messages are tracked. Past that, the least recently used is evicted
   * and its suppression starts over.
   */
  private static final int REPEAT_CACHE_SIZE = 100;

  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
  private static final DateFormat FILENAME_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

  static {
    // Both formats use UTC, so the entry timestamps match the " UTC" suffix that is written and
    // the file's day boundary falls at UTC midnight.
    TimeZone utc = TimeZone.getTimeZone("UTC");
    DATE_FORMAT.setTimeZone(utc);
    FILENAME_DATE_FORMAT.setTimeZone(utc);
  }

  /**
   * Static and shared by all instances. It is read and replaced only under the AlertLogger.class
   * lock.
   */
  private static File alertLogFile;
  private static Writer writer;

  private final boolean enabled;
  private final Logger logger;
  private final File alertLogDirectory;
  private final int repeatWindowSeconds;

  // Cache log messages of the past X seconds, this will prevent log writes of
  // same repeated messages... we only keep the last log entry
  private final SimpleCache<String, RepeatLogEntryStat> repeatCache;

  private static final class RepeatLogEntryStat {
    int count;
    long initialTimestamp;

    RepeatLogEntryStat(int count, long initialTimestamp) {
      this.count = count;
      this.initialTimestamp = initialTimestamp;
    }
  }

  public AlertLogger(Logger wrapped) {
    this(wrapped, new File(Utils.getRoot(), "/logs/dh_rainbow/api/"), 60,
        System.getenv("DH_DISABLE_ALERT_FILE") == null);
  }

  protected AlertLogger(Logger wrapped, File directory, int window, boolean enabled) {
    this.logger = wrapped;
    this.alertLogDirectory = directory;
    this.enabled = enabled;
    this.repeatWindowSeconds = window;
    // Entries live for twice the window, e.g. 120 s for 60. A repeat at 70 s still finds its stat
    // and is reported, while a message unseen for 120 s from its last put counts as new.
    this.repeatCache = new SimpleCache<String, RepeatLogEntryStat>(REPEAT_CACHE_SIZE,
        2 * repeatWindowSeconds);
  }

  protected void alert(String message) {
    if (!enabled) {
      return;
    }

    final String rawMessage = message;
    final Date now = new Date();

    // The lock makes the lookup and the count update one step for concurrent callers of this
    // instance.
    synchronized (repeatCache) {
      final RepeatLogEntryStat stat = repeatCache.get(rawMessage);

      // Trace with a 60 s window and messages at 0, 10, 20 and 70 s: the first creates count 0,
      // the next two raise it to 1 and 2 and are dropped, and at 70 s it reaches 3, giving
      // "Repeated 3 times in the last 70 seconds".
      if (stat != null) {
        final long elapsed = now.getTime() - stat.initialTimestamp;

        stat.count++;

        if (elapsed > 1000 * repeatWindowSeconds) {
          message += "_#_Repeated " + stat.count + " times in the last " + (elapsed / 1000) + " seconds";

          stat.count = 0;
          stat.initialTimestamp = now.getTime();

          // Putting it again restarts the entry's expiry from now. Suppressed hits do not re-put,
          // so their expiry stays at the last report.
          repeatCache.put(rawMessage, stat);
        } else {
          return;
        }
      } else {
        repeatCache.put(rawMessage, new RepeatLogEntryStat(0, now.getTime()));
      }
    }

    // This lock is class-wide rather than per instance because the writer and file are static.
    synchronized (AlertLogger.class) {
      try {
        // The file is checked before each write, so the first alert after UTC midnight goes to a
        // new day's file.
        openAlertFile(alertLogDirectory, now);

        writeToAlertFile(message, now);
      } catch (IOException e) {
        // Write failures go only to stderr; callers of error never see an exception from the alert
        // file.
        System.err.println("WARNING: Unable to write alert to " + alertLogFile + ": " + e);
      }
    }
  }

  /**
   * Writes a line shaped like "_#_<UTC time> UTC_#_[tid=<thread>:<class>:<line>] ERROR:
   * <message>". With the usual stack layout, depth 5 skips getStackTrace, getSourceInfo,
   * writeToAlertFile, alert and error, which points at the code that called error.
   */
  protected void writeToAlertFile(String message, Date now) throws IOException {
    writer.append(
        "_#_" + DATE_FORMAT.format(now) + " UTC" +
            "_#_[tid=" + Thread.currentThread().getId() + ":" + getSourceInfo(5) + "] " +
            "ERROR: " + message + '\n');
    // Flushing makes each alert reach the file at once instead of waiting in the writer's buffer.
    writer.flush();
  }

  protected static void openAlertFile(File alertLogDirectory, Date now) throws IOException {
    File newAlertLogFile = new File(alertLogDirectory, "alerts-" + FILENAME_DATE_FORMAT.format(now));

    // The file name changes only with the UTC date, so within one day the open writer is reused.
    if (writer != null && newAlertLogFile.equals(alertLogFile)) {
      return;
    }

    if (writer != null) {
      try {
        writer.close();
      } catch (IOException e) {
        // Ignore...
      }

      // The fields are cleared before reopening so that if the new FileWriter throws, the next
      // call tries to open again.
      writer = null;
      alertLogFile = null;
    }

    // Append mode adds to an existing file for the same day instead of truncating it.
    writer = new FileWriter(newAlertLogFile, true);
    alertLogFile = newAlertLogFile;
  }

  protected static String getSourceInfo(int depth) {
    StackTraceElement[] backtrace = Thread.currentThread().getStackTrace();

    // Returns "?" when the stack is shallower than the requested depth.
    if (depth >= backtrace.length) {
      return "?";
    }

    StackTraceElement frame = backtrace[depth];

    return frame.getClassName() + ":" + frame.getLineNumber();
  }

  /**
   * Passing this name to a LocationAwareLogger lets the backend skip this class's frames and
   * report the caller's location.
   */
  private static final String FQCN = AlertLogger.class.getName();

  private void log(String message, Throwable t) {
    if (logger instanceof LocationAwareLogger) {
      LocationAwareLogger aware = (LocationAwareLogger) logger;

      // Marker and arguments are null because the message is already formatted.
      aware.log(null, FQCN, LocationAwareLogger.ERROR_INT, message, null, t);
    } else {
      logger.error(message, t);
    }
  }

  public void error(ErrorCode code, String message) {
    message = "#" + code.getCode() + " " + message;

    log(message, null);
    alert(message);
  }

  public void error(ErrorCode code, String message, Object arg1) {
    // MessageFormatter fills the "{}" placeholders before the code prefix is added.
    message = MessageFormatter.format(message, arg1).getMessage();
    message = "#" + code.getCode() + " " + message;

    log(message, null);
    alert(message);
  }

  public void error(ErrorCode code, String message, Object arg1, Object arg2) {
    message = MessageFormatter.format(message, arg1, arg2).getMessage();
    message = "#" + code.getCode() + " " + message;

    log(message, null);
    alert(message);
  }

  public void error(ErrorCode code, String message, Object[] args) {
    message = MessageFormatter.arrayFormat(message, args).getMessage();
    message = "#" + code.getCode() + " " + message;

    log(message, null);
    alert(message);
  }

  public void error(ErrorCode code, String message, Throwable t) {
    message = "#" + code.getCode() + " " + message;

    log(message, t);
    // The logger gets the full throwable, while the alert file gets only its class name. The call
    // to t.getClass() requires t to be non-null.
    alert(message + ": " + t.getClass().getName());
  }
}
