package com.yahoo.dhrainbow.util.spool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes messages to the spool, staring off at whereever the last offset tells
 * us to.
 * 
 * Multi process-safe.
 */
public class SpoolFileWriter extends UniProcessSpoolFileWriter {
  private static final Logger LOG = LoggerFactory.getLogger(SpoolFileWriter.class);
  
  /**
   * The lock file is shared by every process writing this directory.
   */
  protected static final String LOCK_FILE = ".lock";

  protected RandomAccessFile lockFile;

  public SpoolFileWriter(File spoolDirectory, long fileSizeLimit, long quota) throws IOException {
	  super(spoolDirectory, fileSizeLimit, quota);
  }
  
  /**
   * Holds the lock so that loading the offset and opening its spool file cannot interleave with
   * another process's rotation.
   */
  protected void initialize() throws IOException {
	  lockFile = new RandomAccessFile(new File(spoolDirectory, LOCK_FILE), "rw");

	  FileLock lock = null;
	  try {
		  LOG.debug("Acquiring Lock for {} Thead {}", spoolDirectory, Thread.currentThread().getId());
		  // FileLock is held by the whole JVM and does not exclude threads within it;
		  // SynchronizedSpoolFileWriter covers that case.
		  lock = lockFile.getChannel().lock();
		  offset = new FileBackedOffset(new File(spoolDirectory, "offset.write"));
		  ((FileBackedOffset)offset).readFromDisk();
		  spoolFile = Utils.numberToSpoolFile(spoolDirectory, offset.getFileOffset());
		  newOutputStream(spoolFile);
		  LOG.info("Starting spooling from {} file at {} bytes", spoolFile.getName(), offset.getByteOffset());
	  } catch (IOException e) {
		  lockFile.close(); // also releases the lock
		  // Closing the file already released the lock, so finally must not release it again.
		  lock = null;
		  throw e;
	  } finally {
		  if (lock != null) {
			  lock.release();
			  LOG.debug("Releasing Lock for {} Thead {}", spoolDirectory, Thread.currentThread());
		  }
	  }
  }

  /**
   * Writes a message to the spool file.  Will write to a new spool file if needed.
   * 
   * @param msg
   * @throws IOException
   */
  public void writeMessage(ByteBuffer msg) throws IOException {
	FileLock lock = null;
	try {
		LOG.debug("Acquiring Lock for {} Thead {}", spoolDirectory, Thread.currentThread().getId());
  	    lock = lockFile.getChannel().lock();
  	    
  	    // Another process may have rotated files since this one's last write, so the offset is
  	    // reloaded and the stream reopened if the number changed.
  	    long oldFileNumber = offset.getFileOffset();
  	    ((FileBackedOffset)offset).readFromDisk();
  	    long newFileNumber = offset.getFileOffset();
  	    if (newFileNumber != oldFileNumber) {
  	    	// Someone must have spooled a new file.
  	    	// reset the stream.
  			spoolFile = Utils.numberToSpoolFile(spoolDirectory, newFileNumber);
  			newOutputStream(spoolFile);
  	    }
  	    
  	    // The write and the offset update happen under the same lock.
  	    super.writeMessage(msg);
  	    ((FileBackedOffset)offset).writeToDisk();
	} finally {
		if (lock != null) {
			lock.release();
			LOG.debug("Releasing Lock for {} Thead {}", spoolDirectory, Thread.currentThread().getId());
	    }
	}
  }

  /**
   * Writes a direct message to the spool file under the lock, as writeMessage does.
   */
  public void writeDirectMessage(ByteBuffer msg) throws IOException {
	FileLock lock = null;
	try {
		lock = lockFile.getChannel().lock();
		// Same reload-and-reopen step as writeMessage.
		long oldFileNumber = offset.getFileOffset();
		((FileBackedOffset)offset).readFromDisk();
		if (offset.getFileOffset() != oldFileNumber) {
			spoolFile = Utils.numberToSpoolFile(spoolDirectory, offset.getFileOffset());
			newOutputStream(spoolFile);
		}
		super.writeDirectMessage(msg);
		((FileBackedOffset)offset).writeToDisk();
	} finally {
		if (lock != null) {
			lock.release();
		}
	}
  }

  public void close() throws IOException {
	try {
		super.close();
	} finally {
		// The lock file is closed even if super.close throws.
		lockFile.close();
	}
  }
}
