/*
 * Records counts as files under a counter directory, delegating file choice and appending to a
 * single FileCounterStream. One mode appends a single byte per increment to a file per track and
 * minute, so the file length is the count. The other appends text lines of track, minute, host and
 * count to a file named after the current wall-clock minute. The stream keeps only one file open,
 * so switching mode, track or minute reopens files. Write failures are logged as alerts and
 * rethrown.
 */
package com.yahoo.dhrainbow.util.filecounter;

import com.yahoo.dhrainbow.util.AlertLogger;
import com.yahoo.dhrainbow.util.Konstants;
import com.yahoo.dhrainbow.util.UtilErrorCode;
import com.yahoo.dhrainbow.util.Utils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCounter {

    private static final Logger LOG = LoggerFactory.getLogger(FileCounter.class);
    private static final AlertLogger ALERT_LOG = new AlertLogger(LOG);
    private static final String COUNT_FILES_PATH = "/var/dh_rainbow/counter/";
    private static final byte COUNT = (byte) 49;
    private static final String DATA_SEPERATOR = "|";
    private static final String DEFAULT_INSTALL_ROOT = "/home/y";

    protected final FileCounterStream fileStream;

    public FileCounter() {
        LOG.trace("FileCounter");
        // The root comes from the ROOT setting with a default, and the counter path is appended to
        // it.
        String countFilesDir = getRootDir() + COUNT_FILES_PATH;
        LOG.debug("Setting Count Files Root Dir to:{}", countFilesDir);
        fileStream = new FileCounterStream(countFilesDir);
    }

    public FileCounter(String dir) {
        LOG.trace("FileCounter");
        LOG.debug("Setting Count Files Root Dir to:{}", dir);
        fileStream = new FileCounterStream(dir);
    }

    /**
     * Appends one count byte to the count file of the given track and minute.
     *
     * @param minute the minute to be incremented
     */
    public void incrementCount(final String trackName, final int minute) throws IOException {
        LOG.trace("Incrementing Count for track {}, minute: {}", trackName, minute);

        try {
            // Reuses the open file when the track and minute match the previous call.
            fileStream.createStream(trackName, minute);
            fileStream.write(COUNT);
        } catch (IOException e) {
            ALERT_LOG.error(UtilErrorCode.FILE_COUNTER_INCREMENT, "Failed writing count for Track:{}, Minute:{}", trackName, minute);
            throw e;
        }
    }

    /*
     * Appends a line in the format track|minute|host|count\n to the count file of the current minute
     */
    public void incrementCount(final String trackName, final int minute, final String host, final int count) throws IOException {
        LOG.trace("Incrementing Count for minute: {}", minute);
        try {
            // The file is chosen by the current minute, while the minute argument only goes into
            // the line.
            int countFileMin = (int) (System.currentTimeMillis() / Konstants.MILLI_IN_MINUTE);
            fileStream.createStream(countFileMin);

            String countData = trackName + DATA_SEPERATOR + minute + DATA_SEPERATOR + host + DATA_SEPERATOR + count + "\n";
            // getBytes uses the platform default charset.
            fileStream.write(countData.getBytes());
        } catch (IOException e) {
            ALERT_LOG.error(UtilErrorCode.FILE_COUNTER_INCREMENT, "Failed writing count for Minute:{}", minute);
            throw e;
        }
    }

    /**
     * Closes and clears the currently opened count files
     */
    public void closeCountFiles() {
        fileStream.close();
    }

    private String getRootDir() {
        String envInstallRoot = Utils.getEnv("ROOT", DEFAULT_INSTALL_ROOT);
        // A non-default root only logs a reminder; nothing here checks that the directory exists.
        if (!envInstallRoot.equals(DEFAULT_INSTALL_ROOT)) {
            LOG.info("Install Root changed via env, make sure {} exists and is writable", envInstallRoot);
        }
        return envInstallRoot;
    }

    /**
     * Only files opened afterwards use the new directory, and any file already open stays open.
     */
    protected void setCountDir(final String dirPath) {
        LOG.debug("Setting Count Files Root Dir to:{}", dirPath);
        fileStream.setDir(dirPath);
    }
}
