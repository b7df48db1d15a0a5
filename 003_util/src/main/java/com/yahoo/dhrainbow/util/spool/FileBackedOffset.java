package com.yahoo.dhrainbow.util.spool;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The offset class described what position (i.e. file number and byte offset)
 * we've read/written up to. Data is written and backed by files on disk.  This 
 * class will recover on restart. 
 */
public class FileBackedOffset extends Offset {
  private static final Logger LOG = LoggerFactory.getLogger(FileBackedOffset.class);
  
  /**
   * Two longs, 16 bytes: the file number, then the byte offset.
   */
  private static final int BUFFER_SIZE = 16;
  
  private static final int STARTING_OFFSET = 0;
  
  protected RandomAccessFile offsetFile;
  
  protected ByteBuffer offsetData;
  
  public FileBackedOffset(File path) throws IOException {
    offsetFile = new RandomAccessFile(path, "rw");
    offsetData = ByteBuffer.allocate(BUFFER_SIZE);
    offsetData = offsetData.order(ByteOrder.LITTLE_ENDIAN);
    
    LOG.info("Offset file: {}", path.getName());
    readFromDisk();
  }
  
  public void readFromDisk() throws IOException {
    // An empty file means a fresh start, so the fields keep their zero defaults from Offset.
    if (offsetFile.length() == 0) {
      LOG.info("New offset file");
      return;
    }
    
    // getLong advances the position, so it must be reset before a repeat read.
    offsetData.rewind();
    offsetFile.seek(STARTING_OFFSET);
    try {
    	// A file shorter than 16 bytes throws EOFException and is treated like a new file.
    	offsetFile.readFully(offsetData.array(), 0, BUFFER_SIZE);
    } catch (EOFException e) {
    	LOG.info("New offset file");
    	return;
    }
    // The read order must match writeToDisk: file number first, then byte offset.
    fileOffset = offsetData.getLong();
    byteOffset = offsetData.getLong();
  }
  
  /**
   * Commit the offset to disk.  This method issues a "write" system call.
   * 
   * @throws IOException
   */
  public void writeToDisk() throws IOException {
    // Always rewrites the same 16 bytes at position 0, so the file never grows past 16 bytes. In
    // "rw" mode the write is not forced to the device.
    offsetFile.seek(STARTING_OFFSET);
    offsetData.clear();
    offsetData.putLong(fileOffset);
    offsetData.putLong(byteOffset);
    offsetFile.write(offsetData.array(), 0, BUFFER_SIZE);
  }
  
  public void close() throws IOException {
	  offsetFile.close();
  }
}
