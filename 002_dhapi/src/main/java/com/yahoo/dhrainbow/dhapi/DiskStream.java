/*
 * Persists serialized records in a spool directory. A write-mode instance appends each record
 * through the synchronized writer and flushes it. A read-mode instance pulls messages back one at
 * a time, validates the fixed header and decodes the rest into the given record. Exactly one of
 * reader and writer is non-null, chosen by mode.
 */
package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.spool.SpoolFileReader;
import com.yahoo.dhrainbow.util.spool.SynchronizedSpoolFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Reads or writes streams of messages to disk.
 */
public class DiskStream extends Stream {
	private final SynchronizedSpoolFileWriter writer;
	private final SpoolFileReader reader;

	public DiskStream(Mode mode, File directory) throws IOException {
		super(mode);
		// Any mode other than READONLY opens a writer bounded by SPOOL_FILE_SIZE_LIMIT and
		// SPOOL_QUOTA.
		if (mode == Mode.READONLY) {
			reader = new SpoolFileReader(directory);
			writer = null;
		} else {
			writer = SynchronizedSpoolFileWriter.create(directory, SPOOL_FILE_SIZE_LIMIT, SPOOL_QUOTA);
			reader = null;
		}
	}

	protected DiskStream(SpoolFileReader reader) throws IOException {
		super(Mode.READONLY);
		this.reader = reader;
		this.writer = null;
	}

	protected DiskStream(SynchronizedSpoolFileWriter writer) throws IOException {
		super(Mode.WRITEONLY);
		this.writer = writer;
		this.reader = null;
	}

	@Override
	public void write(Record record) throws IOException, DataLossException,
			DataSerializationException
	{
		if (mode == Mode.READONLY) {
			throw new IOException("Cannot write to a read stream.");
		}
		writer.writeMessage(serialize(record));
		writer.flush();
	}

	@Override
	public boolean read(Record record) throws IOException,
			DataSerializationException, BadEventTypeVersionException
	{
		if (mode == Mode.WRITEONLY) {
			throw new IOException("Cannot read from a write stream.");
		}
		serializationBuffer.clear();
		ByteBuffer buffer = reader.readMessage();
		// A null message means there is nothing more to read, which is reported as false rather
		// than as an exception.
		if (buffer == null) {
			return false;
		}
		// The parsed header is discarded; the call only validates it and moves the position past
		// it so decoding starts at the Avro header.
		Deserializer.parseFixedHeader(buffer);
		deserializer.deserializeRecord(buffer, record);
		return true;
	}

	@Override
	public void close() throws IOException
	{
		// Closes whichever of reader or writer this mode created; the other is null.
		if (mode == Mode.READONLY) {
			reader.close();
		} else {
			writer.close();
		}
	}
}
