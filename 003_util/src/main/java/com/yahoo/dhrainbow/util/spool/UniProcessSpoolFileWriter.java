package com.yahoo.dhrainbow.util.spool;

import com.yahoo.dhrainbow.util.AlertLogger;
import com.yahoo.dhrainbow.util.Konstants;
import com.yahoo.dhrainbow.util.UtilErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a single-threaded file spooler for writing 
 * length delimited messages to disk. Each spool file is limited in size and
 * each message consists of a magic number/length integer header, the message
 * bytes and a fixed integer footer.
 * 
 * 1. No locking or synchronization -- single-threaded only.
 * 2. When a quota is set, the oldest spool files are deleted on rotation.
 * 
 */
public class UniProcessSpoolFileWriter {
    
    private static final Logger LOG = LoggerFactory.getLogger(UniProcessSpoolFileWriter.class);
    private static final AlertLogger ALERT_LOG = new AlertLogger(LOG);

    final static FileAttribute<Set<PosixFilePermission>> SPOOL_FILE_PERMISSIONS = 
        PosixFilePermissions .asFileAttribute(PosixFilePermissions .fromString("rw-------"));
    /**
     * One buffer holds a full framed record (header, largest payload, footer), so a record goes
     * out in a single channel write.
     */
    static final int DIRECT_BUFFER_SIZE = Konstants.MAX_MESSAGE_SIZE + Utils.HEADER_SIZE + Utils.FOOTER_SIZE;
    
    protected final File spoolDirectory;
    protected File spoolFile;
    protected FileOutputStream fos;
    protected FileChannel fc;
    protected final long fileSizeLimit;
    protected final long quota;
    protected Offset offset;
    protected final ByteBuffer headerBuff = ByteBuffer.allocate(Utils.HEADER_SIZE);
    protected final ByteBuffer footerBuff = ByteBuffer.allocate(Utils.FOOTER_SIZE);
    
    // estimated quota expressed as the number of files on disk
    protected final long quota_in_files;
    
    // bytes rotated in the current cycle
    protected long numBytesRotated;

    /**
     * Return a bytebuffer that has limit and position set correctly to maximize use of
     * directbuffer.write.
     */
    public static ByteBuffer allocateDirect(ByteBuffer buffer) { 
        // A passed-in buffer is reused only if it is direct and large enough; otherwise a fresh
        // one is allocated.
        if (buffer == null || !buffer.isDirect() || buffer.capacity() < DIRECT_BUFFER_SIZE) {
            // Actual maximum message size is 1024 * 1024. But we need to put
            // an 8 byte header at the beginning and a 4 byte footer at the end.
            buffer = ByteBuffer.allocateDirect(DIRECT_BUFFER_SIZE);
        }
        buffer.clear(); // this simply resets both position and limit.
        // Payload starts after the header slot, and the limit keeps the footer slot free. The
        // caller fills bytes between position and limit.
        buffer.position(Utils.HEADER_SIZE);
        buffer.limit(DIRECT_BUFFER_SIZE - Utils.FOOTER_SIZE);
        return buffer;
    }

    /**
     * Creates a new spool writer that continues at the end of the highest numbered
     * spool file in the directory.  If no files exist, a new one will be created.
     * Once the quota has been reached, the oldest files will be deleted.
     */
    public UniProcessSpoolFileWriter(File spoolDirectory, long fileSizeLimit, long quota) throws IOException {
        // A positive fileSizeLimit also keeps the division at quota_in_files from dividing by
        // zero.
        if( !spoolDirectory.isDirectory() || fileSizeLimit <= 0 ) {
            throw new IllegalArgumentException();
        }
        this.fileSizeLimit = fileSizeLimit;
        this.quota = quota;
        this.spoolDirectory = spoolDirectory;
        // Example: quota 100, fileSizeLimit 30 gives 100 / 30 + 1 = 4 files kept. The +1 makes it
        // at least 1 even when quota is below fileSizeLimit.
        this.quota_in_files = quota / this.fileSizeLimit + 1;
        this.numBytesRotated = 0;
        initialize();
    }
    
    protected void initialize() throws IOException {
        this.offset = new Offset();
        this.spoolFile = Utils.getMaxSpoolFile(this.spoolDirectory);
        if( this.spoolFile == null ) {
            this.spoolFile = Utils.numberToSpoolFile(this.spoolDirectory, 0);
        } else {
            // Resumes at the end of the highest numbered file, so the byte offset starts at its
            // current length.
            this.offset.setFileOffset(Utils.extractFileNumber(this.spoolFile));
            this.offset.setByteOffset(this.spoolFile.length());
        }

        LOG.info("Starting spooling from {} file at {} bytes", 
                this.spoolFile.getName(),
                this.offset.getByteOffset());
        fos = null;
        fc = null;
        newOutputStream(this.spoolFile);
    }
    
    protected void newOutputStream(File spoolFile) throws IOException {
        try {
            // New files get owner-only permissions. An existing file is kept as is, including its
            // permissions.
            Files.createFile(spoolFile.toPath(), SPOOL_FILE_PERMISSIONS);
        } catch (FileAlreadyExistsException e) {
            // no problem
        }
        // The previous stream is closed only after the next file exists.
        if( this.fos != null ) {
            this.fc.close();
            this.fos.close();
        }
        // Append mode, so a resumed file is never truncated.
        this.fos = new FileOutputStream(spoolFile, true);
        this.fc = fos.getChannel();
    }
    
    public long getFileOffset() {
        return this.offset.getFileOffset();
    }
    
    public long getByteOffset() {
        return this.offset.getByteOffset();
    }
    
    /**
     * Appends a direct bytebuffer message to the file. The header and footer is directly 
     * written to the bytebuffer to reduce the overhead of extra writes" for small messages.
     * 
     * Must call allocateDirect to get the bytebuffer, which assures that bytebuffer is
     * allcoated directly and the position and limit set correctly.
     * 
     * User is resposible for cleaning up the direct bytebuffer. 
     */
    public void writeDirectMessage(ByteBuffer msg) throws IOException {
        if (msg.capacity() != DIRECT_BUFFER_SIZE || !msg.isDirect()) {
            throw new IllegalArgumentException("Invalid bytebuffer");
        }
        if (msg.position() != Utils.HEADER_SIZE) {
            throw new IllegalArgumentException("Message position must be: " + Utils.HEADER_SIZE);
        }
        if (msg.limit() > Utils.HEADER_SIZE + Konstants.MAX_MESSAGE_SIZE) {
            throw new IllegalArgumentException("Message is larger than: " + Konstants.MAX_MESSAGE_SIZE);
        }
        // The limit is checked before writing, so a file can exceed fileSizeLimit by up to one
        // record.
        if( this.offset.getByteOffset() >= this.fileSizeLimit ) {
            this.rotate();
        }
        int pos = msg.position();
        int lim = msg.limit();
        int len = lim - pos;
        // clear() resets position and limit only. The payload bytes already at HEADER_SIZE stay in
        // place.
        msg.clear();
        msg.putInt(Utils.MAGIC_NUMBER);
        msg.putInt(len);
        // Skips over the payload to the footer slot. Example: len 100 puts the footer at 108..111,
        // and flip() then gives limit 112.
        msg.position(Utils.HEADER_SIZE + len);
        msg.putInt(Utils.FOOTER_NUMBER);
        msg.flip(); //sets pos to 0 and lim to current pos.
        // On a short write the byte offset is not advanced.
        final int written = this.fc.write(msg);
        if (written != (Utils.HEADER_SIZE + len + Utils.FOOTER_SIZE)) {
            throw new IOException("Only wrote " + written + " bytes out of " + (Utils.HEADER_SIZE + len + Utils.FOOTER_SIZE) +  " in buffer.");
        }
        this.offset.incrementByteOffset(Utils.HEADER_SIZE + len + Utils.FOOTER_SIZE);
        // Restores the caller's position and limit so the buffer looks as it did before the call.
        msg.position(pos);
        msg.limit(lim);
    }
    
    /**
     * Appends a message consisting of bytes in the buffer to the current
     * spool file. The buffer must be flipped before the method is called.
     */
    public void writeMessage(ByteBuffer msg) throws IOException {
        // The whole backing array from index 0 to limit is written and position is ignored.
        // array() requires a heap buffer with an accessible array.
        if (msg.limit() > Konstants.MAX_MESSAGE_SIZE) {
            throw new IOException("Message is larger than: " + Konstants.MAX_MESSAGE_SIZE);
        }
        if( this.offset.getByteOffset() >= this.fileSizeLimit ) {
            this.rotate();
        }
        this.headerBuff.clear();
        this.headerBuff.putInt(Utils.MAGIC_NUMBER);
        this.headerBuff.putInt(msg.limit());
        this.footerBuff.clear();
        this.footerBuff.putInt(Utils.FOOTER_NUMBER);
        // headerBuff and footerBuff have exactly HEADER_SIZE and FOOTER_SIZE capacity, so writing
        // their whole arrays writes just the filled ints.
        this.fos.write(this.headerBuff.array());
        this.fos.write(msg.array(), 0, msg.limit());
        this.fos.write(this.footerBuff.array());
        this.offset.incrementByteOffset(Utils.HEADER_SIZE + msg.limit() + Utils.FOOTER_SIZE);
    }
    
    public void flush() throws IOException {
        this.fos.flush();
    }
    
    protected void rotate() throws IOException {
        LOG.info("Rotating current file: {}", this.spoolFile.getName());
        this.spoolFile = nextFile();
        LOG.info("next file: {}", this.spoolFile.getName());
        if( this.quota > 0 ) {
            // nextFile() has already advanced the file offset. Example: new file 10 with
            // quota_in_files 4 deletes file 6, leaving 7..10. Only that one number is checked per
            // rotation.
            long priorFileNumber = this.offset.getFileOffset() - this.quota_in_files;
            if (priorFileNumber >= 0) {
                File priorFile = Utils.numberToSpoolFile(this.spoolDirectory, priorFileNumber);
                if( priorFile.exists() ) {
                    ALERT_LOG.error(UtilErrorCode.SPOOL_QUOTA_EXCEEDED, "Quota exceeded. Deleting: {}",
                    priorFile.getName());
                    this.numBytesRotated += priorFile.length();
                    priorFile.delete();
                }
            }
        }
        // The byte offset was reset to 0 in nextFile().
        newOutputStream(this.spoolFile);
    }
    
    protected File nextFile() throws IOException {
        long nextFileNumber = this.offset.getFileOffset() + 1; 
        File nextFile = Utils.numberToSpoolFile(this.spoolDirectory, nextFileNumber);
        // Throws before changing the offset, so the writer stays on the current file.
        if( nextFile.exists() ) {
            throw new IOException("Next spool file already exists");
        }
        this.offset.setByteOffset(0);
        this.offset.setFileOffset(nextFileNumber);
        return nextFile;
    }

    /**
     * @return accumulated number of bytes deleted.
     */
    public long getNumBytesRotated() {
        return this.numBytesRotated;
    }

    /**
     * Reset the accumulated number of bytes rotated
     */
    public void resetNumBytesRotated() {
        this.numBytesRotated = 0;
    }

    /**
     * Closes the spool file for writing.
     */
    public void close() throws IOException {
        LOG.info("close");
        this.fos.close();
    }
}
