/*
 * Scans the spool directory under the root once per process and keeps the lowercased names of its
 * usable subdirectories as the valid tracks. Later getInstance calls return the same object, so
 * directories added after the first call are not seen.
 */
package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.AlertLogger;
import com.yahoo.dhrainbow.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackCache {
    
    private static TrackCache instance = null;
    

    private static final Logger LOG = LoggerFactory.getLogger(TrackCache.class);
    private static final AlertLogger ALERT_LOG = new AlertLogger(LOG);

    private final ArrayList<String> tracks;

    private TrackCache() throws IOException {
        this.tracks = new ArrayList<String>();
        String root = Utils.getRoot();
        File spool_dir = new File(root, Stream.SPOOL_DIRECTORY);
        File[] track_set = spool_dir.listFiles();
        // listFiles returns null when the directory is missing or unreadable; the track list then
        // stays empty and isValid always returns false.
        if (track_set == null) {
            LOG.warn("Spool directory {} missing", spool_dir);
            return;
        }
        
        for (File f : spool_dir.listFiles()) {
            String t = f.getName().toLowerCase();
            // Plain files and directories without both read and write permission raise an alert
            // and are left out.
            if (!f.exists() || !f.isDirectory() || !f.canRead() || !f.canWrite()) {
                ALERT_LOG.error(ClientApiErrorCode.TRACK_MISCONFIGURED, "Track \"{}\" not configured properly.", t);
            } else {
                LOG.info("Track \"" + t + "\" is configured properly.");
                this.tracks.add(t);
            }
        }
    }

    public static synchronized TrackCache getInstance() throws IOException {
        if (instance == null) {
            instance = new TrackCache();
        }
        return instance;
    }
    
    /**
     * The lookup is exact and case-sensitive against lowercased names, so a name containing
     * capitals never matches.
     */
    public boolean isValid(String track) {
        return tracks.contains(track);
    }
    
    public List<String> getTrackSet() {
        return this.tracks;
    }
}
