package com.yahoo.dhrainbow.util.spool;

import com.yahoo.dhrainbow.util.AlertLogger;
import com.yahoo.dhrainbow.util.UtilErrorCode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the spooled files into an {@link InputStream}.
 */
class SpoolFileInputStream extends InputStream {
	private static final Logger LOG = LoggerFactory
			.getLogger(SpoolFileInputStream.class);

	private static final AlertLogger ALERT_LOG = new AlertLogger(LOG);

	protected SpoolFile currentFile;

	protected MemoryMappedOffset offset;

	protected final File spoolDirectory;
	
	protected final int bufferSize;
	
	protected final boolean barfOnFailedDeletion;

	/**
	 * Initializes a InputStream over the supplied spool directory.
	 * 
	 * @param spoolDir
	 * @param bufferSize
	 * @param barfOnFailedDeletion
	 * @throws IOException
	 */
	public SpoolFileInputStream(File spoolDir, int bufferSize, boolean barfOnFailedDeletion) throws IOException {
		this.bufferSize = bufferSize;
		this.barfOnFailedDeletion = barfOnFailedDeletion;
		spoolDirectory = spoolDir;
		// The read position lives in "offset.read"; the writer keeps its own "offset.write" in the
		// same directory.
		offset = new MemoryMappedOffset(new File(spoolDir, "offset.read"));
		offset.readFromDisk();
		LOG.info("Read offset: {}", offset);

		currentFile = first(offset); // May fail to find file.  It will be null if it fails.
		LOG.info("Starting spooling from: {}", currentFile);
	}
	
	public SpoolFileInputStream(File spoolDir) throws IOException {
		this(spoolDir, Utils.DEFAULT_BUFFER_SIZE, false);
	}
	
	public long getFileOffset() {
		return offset.getFileOffset();
	}
	
	public long getByteOffset() {
		return offset.getByteOffset();
	}

	/**
	 * Only the array form of read is supported.
	 */
	public int read() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns 0, never -1, when no data is available, so callers poll rather than see end of
	 * stream.
	 */
	public int read(byte[] buffer, int bufferOffset, int length)
			throws IOException {
		if (currentFile == null) {
			currentFile = first(offset);
			if (currentFile == null) { return 0; }
		}
		// A -1 here means only the end of the current file. Rotation waits until a later file
		// exists, since the current one may still be growing.
		int bytesRead = currentFile.read(buffer, bufferOffset, length);
		// Basically, if we hit the end of a file, we rotate it
		if (bytesRead == -1) {
			SpoolFile nextFile = next(currentFile);
			
			// So we know that there are no more records.
			if (nextFile == null) { return 0; }
			
			// however, we don't know if the old file contained no
			// more records as well.  so read again.
			bytesRead = currentFile.read(buffer, bufferOffset, length);

			if (bytesRead == -1) {
				SpoolFile prevFile = currentFile;

				LOG.info("Rotating the file.  Old:{} New:{}", currentFile, nextFile);

				// The offset is saved before the old file is deleted, so a restart never points at
				// a file that has been removed.
				currentFile = nextFile;
				offset.setFileOffset(currentFile.getFileNumber());
				offset.setByteOffset(0);

				// Write the offset to disk.
				offset.writeToDisk();
				
				// Remove the old file.
				prevFile.delete();

				// Try the read again.
				return read(buffer, bufferOffset, length);
			} else {
				// TODO: This is wasting resources.  if you have to rotate files,
				// close the last one without opening this one.
				nextFile.close();
			}
		}
		// The offset is persisted after every read, which is one store into the mapping.
		offset.incrementByteOffset(bytesRead);

		// Update our offset
		offset.writeToDisk();
		
		return bytesRead;
	}

	public void close() throws IOException {
		LOG.info("close");
		if (currentFile != null) {
			currentFile.close();
		}
		offset.close();
	}

	protected SpoolFile next(SpoolFile previous) throws IOException {
		return next(previous.getUnderlyingFile());
	}
	
	/**
	 * Return the next file, or null if there is no such file.  A nice optimization
	 * would be to cache the files since it's probably rare that a new file
	 * shows up. 
	 * 
	 * @param previous
	 * @return
	 * @throws IOException
	 */
	protected SpoolFile next(File previous) throws IOException {
		// Tries previous+1 first, then scans in ascending order for the lowest higher number,
		// which skips gaps. For example, after 5, with 6 missing and files 8 and 9 present, it
		// returns 8.
		long previousNumber = Utils.extractFileNumber(previous);
		File nextFile = Utils.numberToSpoolFile(spoolDirectory, previousNumber + 1);
		try {
			return new SpoolFile(nextFile, 0);
		} catch (FileNotFoundException e) {
			// I guess someone deleted the file?
			LOG.warn("File was removed from under us: {}", nextFile);
		}
		
		// Okay, try to be clever.  Maybe the tailer wrote more than one
		// file?
		File[] spoolFiles = Utils.getSortedSpoolFiles(spoolDirectory, Utils.ASCENDING);
		if (spoolFiles == null || spoolFiles.length == 0) {
			return null;
		}
		for (File spoolFile : spoolFiles) {
			long nextNumber = Utils.extractFileNumber(spoolFile);
			if (nextNumber > previousNumber) {
				try {
					return new SpoolFile(spoolFile, 0);
				} catch (FileNotFoundException e) {
					// I guess someone deleted the file?
					LOG.warn("File was removed from under us: {}", spoolFile);
				}
			}
		}
		return null;
	}

	/**
	 * Opens the file named by the saved offset at its saved byte offset; if that file is gone, it
	 * falls back to the next one at byte 0.
	 */
	protected SpoolFile first(Offset offset) throws IOException {
		File spoolFile = Utils.numberToSpoolFile(spoolDirectory, offset
				.getFileOffset());
		try {
			return new SpoolFile(spoolFile, offset.getByteOffset());
		} catch (FileNotFoundException e) {
			// I guess someone deleted the file?
			LOG.warn("File was removed from under us: {}", spoolFile);
			
			return next(spoolFile);
		}
	}

	protected class SpoolFile {
		BufferedInputStream is;

		File myFile;

		long fileNumber;

		private SpoolFile(File file, long byteOffset) throws IOException {
			myFile = file;
			FileInputStream fis = new FileInputStream(myFile);
			// The read resumes part way into the file.
			fis.skip(byteOffset);
			is = new BufferedInputStream(fis, bufferSize);
			fileNumber = Utils.extractFileNumber(myFile);
		}

		public int read(byte[] buffer, int offset, int length)
				throws IOException {
			return is.read(buffer, offset, length);
		}

		/**
		 * A failed close is alerted and swallowed, so delete still tries to remove the file.
		 */
		public void close()  {
			try {
				is.close();
			} catch (IOException e) {
				ALERT_LOG.error(UtilErrorCode.SPOOL_FILE_CLOSE, "close failed", e);
			}
		}
		
		/**
		 * Closes the stream first. A failed deletion is always alerted, and it throws only when
		 * barfOnFailedDeletion is set.
		 */
		public void delete() throws IOException {
			close();
			if (!myFile.delete()) {
				ALERT_LOG.error(UtilErrorCode.SPOOL_FILE_DELETE, "Delete failed");
				if (barfOnFailedDeletion) {
					throw new IOException("Failed to delete file");
				}
			}
		}

		public long getFileNumber() {
			return fileNumber;
		}

		public File getUnderlyingFile() {
			return myFile;
		}
		
		public String toString() {
			return myFile.getName();
		}
	}
}
