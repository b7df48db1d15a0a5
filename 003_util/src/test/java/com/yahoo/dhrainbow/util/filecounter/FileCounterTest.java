/*
 * Checks the two counting forms of FileCounter and the reopen behaviour of FileCounterStream,
 * reading the result files back from a temporary folder.
 */
package com.yahoo.dhrainbow.util.filecounter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileCounterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder.getRoot(), name).toPath()), UTF_8);
    }

    @Test
    public void countsOneBytePerEventInTheTrackMinuteFile() throws IOException {
        FileCounter counter = new FileCounter(folder.getRoot().getPath());
        // Each two-argument call appends one '1' byte to the file named track_minute, so three
        // calls for track1 give "111".
        counter.incrementCount("track1", 100);
        counter.incrementCount("track1", 100);
        counter.incrementCount("track2", 100);
        counter.incrementCount("track1", 100);
        counter.closeCountFiles();

        assertEquals("111", read("track1_100"));
        assertEquals("1", read("track2_100"));
    }

    @Test
    public void appendsCountLinesToTheCurrentMinuteFile() throws IOException {
        FileCounter counter = new FileCounter(folder.getRoot().getPath());
        int minute = (int) (System.currentTimeMillis() / 60000);
        // The four-argument form appends a line track|minute|host|count to a file named for the
        // current minute, not for the minute argument.
        counter.incrementCount("track1", 100, "host", 5);
        counter.incrementCount("track2", 101, "host", 7);
        counter.closeCountFiles();

        String lines = read(Integer.toString(minute));
        // If the minute rolled over between the two writes, the second line is in the next
        // minute's file.
        if (new File(folder.getRoot(), Integer.toString(minute + 1)).exists()) {
            lines += read(Integer.toString(minute + 1));
        }
        assertEquals("track1|100|host|5\ntrack2|101|host|7\n", lines);
    }

    @Test
    public void reopensTheCountFileAfterCloseAndBetweenTheTwoForms() throws IOException {
        FileCounterStream stream = new FileCounterStream(folder.getRoot().getPath());
        // Opening file "0" a second time after close appends rather than truncating, giving "11".
        stream.createStream(0);
        stream.write((byte) '1');
        stream.close();
        stream.createStream(0);
        stream.write((byte) '1');
        stream.close();
        assertEquals("11", read("0"));

        FileCounter counter = new FileCounter(folder.getRoot().getPath());
        int minute = (int) (System.currentTimeMillis() / 60000);
        // Mixing both forms in one counter must still leave exactly one byte in the track file.
        counter.incrementCount("track1", minute);
        counter.incrementCount("track1", 100, "host", 5);
        counter.closeCountFiles();
        assertEquals("1", read("track1_" + minute));
    }
}
