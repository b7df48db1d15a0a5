/*
 * Adds in-process serialisation on top of SpoolFileWriter: both write methods hold the class
 * monitor around the file-locked write, so threads in one JVM enter one at a time before taking
 * the file lock. The static factory is synchronized on that same class monitor.
 */
package com.yahoo.dhrainbow.util.spool;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronizedSpoolFileWriter extends SpoolFileWriter {
  private static final Logger LOG = LoggerFactory.getLogger(SynchronizedSpoolFileWriter.class);
  
  public static synchronized SynchronizedSpoolFileWriter create(File spoolDirectory,
		  long fileSizeLimit, long quota) throws IOException {
	return new SynchronizedSpoolFileWriter(spoolDirectory, fileSizeLimit, quota);  
  }
  
  public SynchronizedSpoolFileWriter(File spoolDirectory, long fileSizeLimit, long quota)  throws IOException {
	  super(spoolDirectory, fileSizeLimit, quota);
  }
  
  public void writeMessage(ByteBuffer msg) throws IOException {
	    // The monitor is shared by all instances, not per object.
	    synchronized (SynchronizedSpoolFileWriter.class) {
	      super.writeMessage(msg);
	    }
  }

  public void writeDirectMessage(ByteBuffer msg) throws IOException {
	    synchronized (SynchronizedSpoolFileWriter.class) {
	      super.writeDirectMessage(msg);
	    }
  }
}
