/*
 * Decodes framed messages from the spool stream, each frame being a header magic int, a body
 * length int, the body and a footer int. readMessage steps a state machine through the decode
 * methods, which share bytesRead, integerBuff and bodyBuff so that a field split across short
 * reads resumes on the next call. After a bad header or length, the reader slides one byte at a
 * time until the header magic reappears.
 */
package com.yahoo.dhrainbow.util.spool;

import com.yahoo.dhrainbow.util.AlertLogger;
import com.yahoo.dhrainbow.util.Konstants;
import com.yahoo.dhrainbow.util.UtilErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads messages from the spool file.
 */
public class SpoolFileReader {
  private static final Logger LOG = LoggerFactory.getLogger(SpoolFileReader.class);
  
  private static final AlertLogger ALERT_LOG = new AlertLogger(LOG);

  protected long numBytesLost;

  protected State state;

  protected SpoolFileInputStream is;
  
  /**
   * Bytes already gathered for the field being decoded; reset to 0 when a field completes, or to 3
   * after a one-byte slide.
   */
  protected int bytesRead;

  protected int messageLength;

  protected static final int INITIAL_BUFFER_SIZE = 256 * 1024;

  protected ByteBuffer bodyBuff;

  protected ByteBuffer integerBuff;

  protected enum State {
    DECODED, DECODE_HEADER_MAGIC_NUMBER, DECODE_BODY_LENGTH, DECODE_BODY, DECODE_FOOTER_MAGIC_NUMBER, SPOOL_FILE_CORRUPTED
  }
  
  /**
   * Initializes a {@link SpoolFileReader} over the 
   * supplied spool directory.
   * 
   * @param spoolDirectory
   * @param bufferSize
   * @param barfOnFailedDeletion
   * @throws IOException
   */
  public SpoolFileReader(File spoolDirectory, int bufferSize, boolean barfOnFailedDeletion) throws IOException {
    if (!spoolDirectory.exists() || !spoolDirectory.isDirectory() || !spoolDirectory.canRead()) {
      throw new IllegalArgumentException("The spool directory cannot be read: " + spoolDirectory.getName());
    }
    
    is = new SpoolFileInputStream(spoolDirectory, bufferSize, barfOnFailedDeletion);
    
    integerBuff = ByteBuffer.allocate(Utils.INTEGER_SIZE);
    bodyBuff = ByteBuffer.allocate(INITIAL_BUFFER_SIZE);
    numBytesLost = 0;

    bytesRead = 0;
    state = State.DECODE_HEADER_MAGIC_NUMBER;
  }

  public SpoolFileReader(File spoolDirectory) throws IOException {
	  this(spoolDirectory, Utils.DEFAULT_BUFFER_SIZE, false);
  }
  
  /**
   * The stream's offset advances by raw bytes read, not per message, so this can point inside a
   * partly decoded frame.
   */
  public long getFileOffset() {
	  return is.getFileOffset();
  }
  
  public long getByteOffset() {
	  return is.getByteOffset();
  }

  /**
   * Attempts to read a message, returning null if none is available.  Once a message is returned, you
   * can only perform read operations.
   * 
   * @return the message
   * @throws IOException
   */
  public ByteBuffer readMessage() throws IOException {
    // Read the bytes
    State oldState;

    // Runs steps while each one changes the state; a step that leaves it unchanged, as on a short
    // read, ends the loop with its partial bytes kept for the next call.
    do {
      oldState = state;
      LOG.debug("Old State: {}", state);
      switch (state) {
      case SPOOL_FILE_CORRUPTED:
        findNextValidHeader();
        break;
      case DECODE_HEADER_MAGIC_NUMBER:
        decodeHeaderMagicNumber();
        break;
      case DECODE_BODY_LENGTH:
        decodeBodyLength();
        break;
      case DECODE_BODY:
        decodeBody();
        break;
      case DECODE_FOOTER_MAGIC_NUMBER:
        decodeFooterMagicNumber();
        break;
	  default:
		  throw new IllegalStateException("No such state :" + state);
      }
    } while (state != State.DECODED && state != oldState);

    // Resets to header decoding for the next call; the returned bodyBuff is reused, so its
    // contents last only until the next body is read.
    if (state == State.DECODED) {
      state = State.DECODE_HEADER_MAGIC_NUMBER;
      integerBuff.clear();
      return bodyBuff;
    } else {
      return null;
    }
  }

  protected void decodeHeaderMagicNumber() throws IOException {
    // Fills the backing array from bytesRead onward, so a header arriving in pieces is completed
    // across calls; getInt then reads from position 0.
    bytesRead += is.read(integerBuff.array(), bytesRead, Utils.INTEGER_SIZE - bytesRead);
    if (bytesRead != Utils.INTEGER_SIZE) { return; }

    int magicNum = integerBuff.getInt();
    if (magicNum != Utils.MAGIC_NUMBER) {
      numBytesLost++;
      
      ALERT_LOG.error(UtilErrorCode.SPOOL_FILE_BAD_HEADER_MAGIC, "Spool file is corrupt: bad magic number");
      
      state = State.SPOOL_FILE_CORRUPTED;
      LOG.debug("New State: {}", state);
      
      // Skip the first byte and try again
      integerBuff.rewind();
      // getInt advanced the position, hence the rewind. Example: bytes A B C D fail, the array
      // becomes B C D 0 with bytesRead 3, and the next read fills only the last slot to test B C D
      // E.
      byteShift(integerBuff.array());
      bytesRead = 3;
      return;
    }
    integerBuff.clear();
    
    state = State.DECODE_BODY_LENGTH;
    LOG.debug("New State: {}", state);

    bytesRead = 0;
  }
  
  protected void decodeBodyLength() throws IOException {
    bytesRead += is.read(integerBuff.array(), bytesRead, Utils.INTEGER_SIZE - bytesRead);
    if (bytesRead != Utils.INTEGER_SIZE) { return; }
    
    messageLength = integerBuff.getInt();
    // A negative length or one above Konstants.MAX_MESSAGE_SIZE counts as corruption, and the same
    // slide starts from the length bytes.
    if (messageLength < 0 || messageLength > Konstants.MAX_MESSAGE_SIZE) {
      numBytesLost++;
      
    	ALERT_LOG.error(UtilErrorCode.SPOOL_FILE_BAD_LENGTH, "Spool file is corrupt: bad body length");
      
      state = State.SPOOL_FILE_CORRUPTED;
      LOG.debug("New State: {}", state);
      
      // Skip the first byte and try again
      integerBuff.rewind();
      byteShift(integerBuff.array());
      bytesRead = 3;
      return;
    }

    // Grows bodyBuff to exactly messageLength only when needed; otherwise clear drops the limit
    // set on the previous message.
    if (messageLength > bodyBuff.capacity()) {
      bodyBuff = ByteBuffer.allocate(messageLength);
    } else {
      bodyBuff.clear();
    }
    
    state = State.DECODE_BODY;
    LOG.debug("New State: {}", state);

    bytesRead = 0;
  }

  protected void decodeBody() throws IOException {
    bytesRead += is.read(bodyBuff.array(), bytesRead, messageLength - bytesRead);
    
    if (bytesRead < messageLength) { return; }
    
    bodyBuff.limit(messageLength);
    bodyBuff.rewind();
    integerBuff.clear();
    
    state = State.DECODE_FOOTER_MAGIC_NUMBER;
    LOG.debug("New State: {}", state);
    
    bytesRead = 0;
  }

  protected void decodeFooterMagicNumber() throws IOException {
    bytesRead += is.read(integerBuff.array(), bytesRead, Utils.INTEGER_SIZE - bytesRead);
    if (bytesRead < Utils.INTEGER_SIZE) { return; }
    
    int magicNum = integerBuff.getInt();
    // A bad footer drops the whole frame, adding body length plus Utils.HEADER_SIZE to the loss;
    // bytesRead stays full, so the scan first rechecks these footer bytes as a possible header.
    if (magicNum != Utils.FOOTER_NUMBER) {
      // Fail this entire message.
      numBytesLost += messageLength + Utils.HEADER_SIZE;
      ALERT_LOG.error(UtilErrorCode.SPOOL_FILE_BAD_FOOTER_MAGIC, "Spool file is corrupt: bad body length");
      state = State.SPOOL_FILE_CORRUPTED;
      LOG.debug("New State: {}", state);
      
      // Rescan these bytes for a header
      integerBuff.rewind();
      return;
    } 
    
    state = State.DECODED;
    LOG.debug("New State: {}", state);
    
    bytesRead = 0;
  }

  /**
   * Slides the int window one byte per loop until it equals the header magic, then skips straight
   * to length decoding; a short read returns with the state still corrupted, so the scan resumes
   * on the next readMessage.
   */
  protected void findNextValidHeader()
        throws IOException {
    while (true) {
      bytesRead += is.read(integerBuff.array(), bytesRead, Utils.INTEGER_SIZE - bytesRead);
      if (bytesRead < Utils.INTEGER_SIZE) { return; }
      
      int num = integerBuff.getInt();
      if (num == Utils.MAGIC_NUMBER) {
        state = State.DECODE_BODY_LENGTH;
        LOG.debug("New State: {}", state);
        
        integerBuff.clear();
        bytesRead = 0;
        return;
      } 
      
      // Skip one byte
      integerBuff.rewind();
      byteShift(integerBuff.array());
      bytesRead = 3;
      
      numBytesLost += 1;
    }
  }

  /**
   * Closes the reader.
   * 
   * @throws IOException
   */
  public void close() throws IOException {
    LOG.info("close");
    is.close();
  }

  public long getNumBytesLost() {
    return numBytesLost;
  }

  public void resetNumBytesLost() {
    this.numBytesLost = 0;
  }
  
  /**
   * Moves each byte one slot left and zeroes the last; callers set bytesRead to 3 so that slot is
   * overwritten by the next read.
   */
  protected static void byteShift(byte[] data) {
    for (int idx=0; idx<data.length-1; idx++) {
      data[idx] = data[idx+1];
    }
    data[data.length-1] = (byte)0;
  }
}
