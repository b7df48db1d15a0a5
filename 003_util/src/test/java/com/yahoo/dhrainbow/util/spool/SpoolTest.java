/*
 * Writes short messages through the spool writers and reads them back with SpoolFileReader. The
 * tests cover order across rotated spool.N files, quota deletion, both sides resuming from their
 * saved offsets, and skipping of garbage. The expected offsets show each 9-byte message taking 21
 * bytes on disk, so a size limit of 30 fits two messages per file and a limit of 20 fits one.
 */
package com.yahoo.dhrainbow.util.spool;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SpoolTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  private static ByteBuffer message(String text) {
    return ByteBuffer.wrap(text.getBytes(UTF_8));
  }

  private static void writeMessages(UniProcessSpoolFileWriter writer, int count) throws IOException {
    for (int i = 0; i < count; i++) {
      writer.writeMessage(message("message-" + i));
    }
  }

  /**
   * Builds a direct buffer the way writeDirectMessage expects. The test assumes allocateDirect
   * returns it positioned at HEADER_SIZE and puts the text there. It then leaves position at
   * HEADER_SIZE and the limit at the text end, so only the text remains.
   */
  private static ByteBuffer direct(String text) {
    ByteBuffer direct = UniProcessSpoolFileWriter.allocateDirect(null);
    direct.put(text.getBytes(UTF_8));
    direct.limit(direct.position());
    direct.position(Utils.HEADER_SIZE);
    return direct;
  }

  private static List<String> readAll(SpoolFileReader reader) throws IOException {
    List<String> messages = new ArrayList<String>();
    for (ByteBuffer msg = reader.readMessage(); msg != null; msg = reader.readMessage()) {
      // Message buffers are read from array index 0 up to limit.
      messages.add(new String(msg.array(), 0, msg.limit(), UTF_8));
    }
    return messages;
  }

  @Test
  public void messagesComeBackInOrderAcrossRotatedFiles() throws IOException {
    File dir = folder.getRoot();
    UniProcessSpoolFileWriter writer = new UniProcessSpoolFileWriter(dir, 30, 0);
    writeMessages(writer, 4);
    // With two messages per file, messages 0–1, 2–3 and 4 land in spool.0, spool.1 and spool.2.
    writer.writeDirectMessage(direct("message-4"));
    writer.close();
    assertTrue(new File(dir, "spool.2").exists());

    SpoolFileReader reader = new SpoolFileReader(dir);
    assertEquals(List.of("message-0", "message-1", "message-2", "message-3", "message-4"), readAll(reader));
    reader.close();
    // The reader deletes files it has fully read.
    assertFalse(new File(dir, "spool.0").exists());
    assertFalse(new File(dir, "spool.1").exists());
  }

  @Test
  public void quotaDeletesTheOldestFiles() throws IOException {
    File dir = folder.getRoot();
    // A limit of 20 gives one 21-byte message per file. The quota of 20 then removes the two
    // oldest files, 2 * 21 bytes in all, leaving messages 2 and 3.
    UniProcessSpoolFileWriter writer = new UniProcessSpoolFileWriter(dir, 20, 20);
    writeMessages(writer, 4);
    writer.close();
    assertFalse(new File(dir, "spool.0").exists());
    assertFalse(new File(dir, "spool.1").exists());
    assertEquals(2 * 21, writer.getNumBytesRotated());

    assertEquals(List.of("message-2", "message-3"), readAll(new SpoolFileReader(dir)));
  }

  @Test
  public void readerAndWriterResumeFromTheirOffsetFiles() throws IOException {
    File dir = folder.getRoot();
    SpoolFileWriter writer = SynchronizedSpoolFileWriter.create(dir, 30, 0);
    writeMessages(writer, 3);
    writer.close();

    // Reading one message and closing saves the reader's position, so the next reader starts at
    // message-1.
    SpoolFileReader reader = new SpoolFileReader(dir);
    assertEquals("message-0", new String(reader.readMessage().array(), 0, 9, UTF_8));
    reader.close();

    writer = new SpoolFileWriter(dir, 30, 0);
    // spool.0 holds messages 0 and 1, so the writer resumes in spool.1 after the 21 bytes of
    // message-2.
    assertEquals(1, writer.getFileOffset());
    assertEquals(21, writer.getByteOffset());
    writer.writeMessage(message("message-3"));
    writer.close();
    writer = new SpoolFileWriter(dir, 30, 0);
    writer.writeDirectMessage(direct("message-4"));
    writer.close();
    // Once message-3 joins message-2 in spool.1, that file holds 42 bytes, past the limit of 30,
    // so message-4 went to spool.2.
    writer = new SpoolFileWriter(dir, 30, 0);
    assertEquals(2, writer.getFileOffset());
    writer.close();

    reader = new SpoolFileReader(dir);
    assertEquals(List.of("message-1", "message-2", "message-3", "message-4"), readAll(reader));
    reader.close();
  }

  @Test
  public void garbageBetweenMessagesIsSkippedAndCounted() throws IOException {
    File dir = folder.getRoot();
    UniProcessSpoolFileWriter writer = new UniProcessSpoolFileWriter(dir, 1000, 0);
    writer.writeMessage(message("first"));
    writer.close();
    // Appends three stray bytes to spool.0 after the first message; the reopened writer then
    // writes after them.
    try (FileOutputStream out = new FileOutputStream(new File(dir, "spool.0"), true)) {
      out.write("xyz".getBytes(UTF_8));
    }
    writer = new UniProcessSpoolFileWriter(dir, 1000, 0);
    writer.writeMessage(message("second"));
    writer.close();

    SpoolFileReader reader = new SpoolFileReader(dir);
    assertEquals(List.of("first", "second"), readAll(reader));
    // The reader skips the three stray bytes and counts them as lost.
    assertEquals(3, reader.getNumBytesLost());
  }
}
