/*
 * Names, finds and orders spool files, whose names are "spool." followed by a decimal number, and
 * holds the record framing constants: an 8-byte header (magic number, then payload length), the
 * payload, then a 4-byte footer. Directory listings are filtered by regex, then the numeric suffix
 * is parsed to sort the files or pick the highest.
 */
package com.yahoo.dhrainbow.util.spool;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

public class Utils {
    
    static final int MAGIC_NUMBER = 0x12345678;
    
    static final int FOOTER_NUMBER = 0xdeadbeef;
    
    static final int HEADER_SIZE = 8;
    
    static final int FOOTER_SIZE = 4;
    
    static final boolean ASCENDING = true;
    
    static final boolean DESCENDING = false;
    
    static final int DEFAULT_BUFFER_SIZE = 10 << 10;
    
    static final int INTEGER_SIZE = 4;
    
    static final String SPOOL_FILE_PREFIX = "spool.";
    
    static final String SPOOL_FILE_REGEX = "^spool\\.[0-9]+$";
    
    static final int SPOOL_FILE_PREFIX_LENGTH = Utils.SPOOL_FILE_PREFIX.length();
    
    static Long extractFileNumber(File f) {
        // Parses the digits after the prefix, so "spool.42" gives 42; the regex allows any digit
        // count, so a number beyond long range throws NumberFormatException.
        return Long.parseLong(f.getName().substring(Utils.SPOOL_FILE_PREFIX_LENGTH)); 
    }
    
    static File numberToSpoolFile(File spoolDirectory, long fileNumber) {
        return new File(spoolDirectory, Utils.SPOOL_FILE_PREFIX + fileNumber);
    }
    
    public static File[] getSortedSpoolFiles(File spoolDir, final boolean ascending) throws IOException {
        final File[] spoolFiles = spoolDir.listFiles(new SpoolFileFilter());
        // Returns null, not an empty array, when the directory holds no spool files or cannot be
        // listed.
        if( spoolFiles == null || spoolFiles.length == 0 ) {
            return null;
        }
        // Compares parsed numbers rather than names, so spool.10 sorts after spool.9.
        Arrays.sort(spoolFiles, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                long fileNumber1 = Utils.extractFileNumber(f1);
                long fileNumber2 = Utils.extractFileNumber(f2);
                if( ascending ) {
                    return Long.compare(fileNumber1, fileNumber2);
                } else {
                    return Long.compare(fileNumber2, fileNumber1);
                }
            }           
        });
        return spoolFiles;
    }
    
    public static File getMaxSpoolFile(File spoolDir) throws IOException {
        final File[] spoolFiles = spoolDir.listFiles(new SpoolFileFilter());
        if( spoolFiles == null || spoolFiles.length == 0 ) {
            return null;
        }
        long maxNum = 0;
        File maxFile = null;
        for (File spoolFile : spoolFiles) {
            long fileNum = Utils.extractFileNumber(spoolFile);
            // Using >= lets a lone spool.0 be chosen, since maxNum starts at 0.
            if( fileNum >= maxNum ) {
                maxFile = spoolFile;
                maxNum = fileNum;
            }
        }
        return maxFile;
    }

    static class SpoolFileFilter implements FileFilter {
        @Override
        public boolean accept(File pathname) {
            // The pattern must match the whole name, so a name like "spool.3.tmp" is rejected.
            return pathname.getName().matches(Utils.SPOOL_FILE_REGEX);
        }
    }
}
