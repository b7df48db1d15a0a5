/*
 * Keeps at most one append-mode count file open and reuses it while successive requests name the
 * same file. Files are named either "track_minute" or just "minute" inside countFilesDir, and each
 * is created with rw-r--r-- permissions. createStream must succeed before write, which writes to
 * the cached stream. A null cachedTrack marks the open file as a minute-only file, which keeps the
 * two naming modes apart.
 */
package com.yahoo.dhrainbow.util.filecounter;

import com.yahoo.dhrainbow.util.AlertLogger;
import com.yahoo.dhrainbow.util.UtilErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileCounterStream {


    private static final Logger LOG = LoggerFactory.getLogger(FileCounterStream.class);
    private static final AlertLogger ALERT_LOG = new AlertLogger(LOG);
    private String countFilesDir;
    protected String cachedTrack;
    protected int cachedMin;
    protected String cachedFileName;
    protected File cachedFile;

    protected FileOutputStream cachedFOS = null;
    static final Set<PosixFilePermission> COUNT_FILE_PERMISSIONS = PosixFilePermissions.fromString("rw-r--r--");
    private static final String FILE_SEPERATOR = "_";

    public FileCounterStream(String countFilesDir) {
        this.countFilesDir = countFilesDir;
    }

    public void createStream(final int minute) throws IOException {

        // Reuse needs a minute-only file open for the same minute; if that file was deleted
        // meanwhile, it is reopened, which recreates it.
        if (cachedTrack == null && cachedFOS != null && (minute == cachedMin)) {
            LOG.trace("Reusing Count File Name: {}", cachedFileName);

            if (!cachedFile.exists()) {
                openStream(cachedFileName);
            }
        } else {
            // Example: minute 28000000 gives the file "28000000".
            String countFileName = Integer.toString(minute);
            LOG.trace("Count File Name: {}", countFileName);

            // openStream closes any previous file first; the cache fields are set only after it
            // succeeds, so a failure leaves cachedFOS null and the next call tries again.
            openStream(countFileName);
            // only update after succeed to open a new file.
            cachedTrack = null;
            cachedMin = minute;
        }
    }

    public void createStream(String trackName, final int minute) throws IOException {

        if (cachedFOS != null && trackName.equals(cachedTrack) && (minute == cachedMin)) {
            LOG.trace("Count File Name: {}", cachedFileName);

            if (!cachedFile.exists()) {
                openStream(cachedFileName);
            }
        } else {
            // Example: track "clicks" and minute 100 give "clicks_100".
            String countFileName = trackName + FILE_SEPERATOR + minute;
            LOG.trace("Count File Name: {}", countFileName);

            openStream(countFileName);
            // only update after succeed to open a new file.
            cachedTrack = trackName;
            cachedMin = minute;
        }
    }

    public void write(byte data[]) throws IOException {
        // Requires an open stream from createStream; cachedFOS is null before that and after
        // close.
        cachedFOS.write(data);
    }

    public void write(byte data) throws IOException {
        cachedFOS.write(data);
    }

    /**
     * After close, cachedFOS is null, so the next createStream always opens a file again.
     */
    public void close() {
        try {
            if (cachedFOS != null) {
                LOG.debug("Closing open count file:{}", cachedFileName);
                cachedFOS.close();
                cachedFOS = null;
                cachedTrack = "";
                cachedMin = 0;
                cachedFileName = "";
            }
        } catch (IOException e) {
            ALERT_LOG.error(UtilErrorCode.FILE_COUNTER_CLOSE, "Error closing count file", e);
        }
    }

    public void setDir(final String dirPath) {
        countFilesDir = dirPath;
        // create dir when setting.
        File dir = new File(countFilesDir);
        // mkdir creates only the last directory level, so the parent must already exist.
        dir.mkdir();
    }

    private void openStream(String countFileName) throws IOException {
        close();
        LOG.debug("Opening Count File :{}", countFileName);
        File countFile = new File(countFilesDir, countFileName);
        LOG.debug("Opening Count FilePath :{}", countFile.getPath());
        // createNewFile leaves an existing file alone, and append mode keeps earlier counts;
        // setting permissions needs a POSIX file system.
        countFile.createNewFile();
        Files.setPosixFilePermissions(countFile.toPath(), COUNT_FILE_PERMISSIONS);
        cachedFOS = new FileOutputStream(countFile, true);
        cachedFileName = countFileName;
        cachedFile = countFile;
    }
}
