package com.yahoo.dhrainbow.util.spool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The offset class described what position (i.e. file number and byte offset)
 * we've read/written up to. Data is written and backed by files on disk.  This 
 * class will recover on restart. 
 */
public class MemoryMappedOffset extends Offset {
  private static final Logger LOG = LoggerFactory.getLogger(MemoryMappedOffset.class);
  
  private static final int BUFFER_SIZE = 16;
  
  private static final int STARTING_OFFSET = 0;
  
  protected RandomAccessFile offsetFile;
  
  protected ByteBuffer offsetData;
  
  protected FileChannel channel;
  
  public MemoryMappedOffset(File path) throws IOException {
    offsetFile = new RandomAccessFile(path, "rw");
    channel = offsetFile.getChannel();
    // Mapping 16 bytes read-write extends a shorter file to 16 zeroed bytes, so a new file reads
    // as file 0, byte 0.
    offsetData = channel.map(FileChannel.MapMode.READ_WRITE, 0, BUFFER_SIZE);
    // The layout is the same as FileBackedOffset: two little-endian longs.
    offsetData = offsetData.order(ByteOrder.LITTLE_ENDIAN);

    LOG.info("Offset file: {}", path.getName());
  }
  
  /**
   * The constructor does not load the values, so callers must call this before relying on the
   * offsets.
   */
  public void readFromDisk() throws IOException {
    if (offsetFile.length() == 0) {
      LOG.info("New offset file");
      return;
    }
    
    offsetData.rewind();
    fileOffset = offsetData.getLong();
    byteOffset = offsetData.getLong();
  }
  
  /**
   * Commit the offset.  Since we're using memory mapped files, the write call is like
   * an assignment.
   *  
   * @throws IOException
   */
  public void writeToDisk() throws IOException {
    // Stores go straight into the mapping. No force() is called, so the OS decides when they reach
    // the device.
    offsetData.clear();
    offsetData.putLong(fileOffset);
    offsetData.putLong(byteOffset);
  }
  
  public void close() throws IOException {
	  // The channel is closed before the file that opened it.
	  channel.close();
	  offsetFile.close();
  }
}
