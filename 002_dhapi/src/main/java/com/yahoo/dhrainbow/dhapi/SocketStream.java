package com.yahoo.dhrainbow.dhapi;

import com.yahoo.dhrainbow.util.AlertLogger;
import com.yahoo.dhrainbow.util.Konstants;
import com.yahoo.dhrainbow.util.Utils;
import com.yahoo.dhrainbow.util.filecounter.FileCounter;
import com.yahoo.dhrainbow.util.spool.SynchronizedSpoolFileWriter;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * API used for clients to interact with the DH-Rainbow forwarder. Avro support
 * for this stream object is provided by the {@link Stream} class.  By default,
 * this class will write spool data to $ROOT/var/dh_rainbow/spool.
 */
public class SocketStream extends Stream {
	/**
	 * The forwarder is always reached on localhost; only the port comes from configuration.
	 */
	private static final String HOST_NAME = "localhost";
	private static final String EVENTFORWARDER_PORT_KEY = "eventforwarder_port";
	/**
	 * Attempts per write or read; a failed attempt drops the socket so the next attempt
	 * reconnects.
	 */
	private static final int RETRY_COUNT = 2;
	private static final int CONNECT_TIMEOUT_MS = 1000;

	private static final Logger LOG = LoggerFactory
			.getLogger(SocketStream.class);

	private static final AlertLogger ALERT_LOG = new AlertLogger(LOG);

	private String localHostName;
	private final String property;

	private final SocketFactory socketFactory;

	private Socket socket = null;
	protected int PORT;

	private InputStream socketInputStream;
	private OutputStream socketOutputStream;
	private final TrackCache trackCache;
	private final FileCounter fileCounter;
	final Map<String, SynchronizedSpoolFileWriter> spoolWriters;
	private final ByteBuffer eventid;

	/**
	 * Constructor.
	 * 
	 * @param mode
	 *            Stream mode
	 * @throws IOException
	 *             if configuration cannot be read
	 */
	public SocketStream(Mode mode) throws IOException {
		super(mode);
		// Must run before socketFactory is built, since it sets PORT.
		setConstants();
		this.property = config.getProperty("dh_property", "");
		socketFactory = new SocketFactory(HOST_NAME, PORT);
		fileCounter = new FileCounter();
		spoolWriters = new HashMap<String, SynchronizedSpoolFileWriter>();
		// Holds the two longs of a random UUID and is reused on every write.
		eventid = ByteBuffer.allocate(16); // 16 = UUID size.
		trackCache = TrackCache.getInstance();
		initialize();
	}

	/**
	 * Constructor. Useful for injecting dependencies for testing.
	 * 
	 * @param mode
	 *            stream mode
	 * @param socketFactory
	 *            instance used to factory sockets to connect to the forwarder
	 * @param counter
	 *            counts sent events for read by the SDA
	 * @param property
	 *            property name where this ran
	 * @throws IOException
	 *             if configuration cannot be read
	 */
	protected SocketStream(Mode mode, SocketFactory socketFactory,
			FileCounter counter, String property) throws IOException {
		super(mode);
		setConstants();
		this.property = property;
		this.socketFactory = socketFactory;
		fileCounter = counter;
		spoolWriters = new HashMap<String, SynchronizedSpoolFileWriter>();
		eventid = ByteBuffer.allocate(16); // 16 = UUID size.
		trackCache = TrackCache.getInstance();
		initialize();
	}

	private void setConstants() throws IOException {
		String portStr = config.getProperty(EVENTFORWARDER_PORT_KEY);
		try {
			// A missing key gives null, which Integer.valueOf rejects with NumberFormatException,
			// so a missing port and a non-numeric port both end as IOException.
			PORT = Integer.valueOf(portStr);
		} catch (NumberFormatException e) {
			throw new IOException("Port config value is not a number.", e);
		}
		localHostName = "";
		try {
			localHostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			// A lookup didn't return a hostname.  Perhaps hostname is not
			// set-up on /etc/hosts or we're on a machine without a hostname.
			// Keep the empty default set above.
    	}
	}

	private void initialize() throws IOException {
		// Spool writers exist only in WRITEONLY mode, one per track known to TrackCache at
		// construction.
		if (mode == Mode.WRITEONLY) {
			if (property.isEmpty()) {
				throw new IOException("The property name, dh_property, is "
						+ "unset in the configuration file");
			}
			final String root = Utils.getRoot();
			for (final String track : trackCache.getTrackSet()) {
				final File directory = new File(root,
						"/var/dh_rainbow/spool/" + track);
				// Checked before the writer is created, so a spool directory owned by another user
				// fails construction, not a later write.
				verifyProcessOwner(directory);
				spoolWriters.put(track, SynchronizedSpoolFileWriter.create(
						directory, SPOOL_FILE_SIZE_LIMIT, SPOOL_QUOTA));
			}
		}
		try {
			reconnect();
		} catch (IOException e) {
			// Not being able to reconnect on stream initialization is not fatal.
			// The Client could be used to spool event to disk.
			// Later the DHRainbowDeliveryAgent can pick up these spool files
			// and send them.
			ALERT_LOG.error(ClientApiErrorCode.FORWARDER_CONNECT,
				"No EventForwarder to send to or "
				+ "Streaming Delivery Agent is running.",
				e);
		}
	}

	/**
	 * Checks that the given directory is owned by the user running this process.
	 * 
	 * @param dir
	 * @throws IOException if the owners differ or cannot be looked up
	 */
	void verifyProcessOwner(File dir) throws IOException {
		final String userName = System.getProperty("user.name");
		final UserPrincipalLookupService lookupService = FileSystems
				.getDefault().getUserPrincipalLookupService();
		final Principal processPrincipal = lookupService
				.lookupPrincipalByName(userName);

		final Principal filePrincipal = Files.getOwner(dir.toPath());
		if (!processPrincipal.equals(filePrincipal)) {
			throw new IOException("Owner of process is " + processPrincipal
					+ " but should be " + filePrincipal + ".");
		}
	}

	private void reconnect() throws IOException {
		closeSilently();
		// Only the stream matching the mode is set; the other stays null.
		socket = socketFactory.openNew();
		if (mode == Mode.READONLY)
			socketInputStream = socket.getInputStream();
		else
			socketOutputStream = socket.getOutputStream();
	}

	private void spoolMessage(String track, ByteBuffer bytes)
			throws DataLossException {
		try {
			// Rewinds so the whole message is spooled; flushing each message puts it on disk
			// before write returns.
			bytes.rewind();
			this.spoolWriters.get(track).writeMessage(bytes);
			this.spoolWriters.get(track).flush();
		} catch (IOException e) {
			// Ultimate failure
			throw new DataLossException(
					"Unable to send to forwarder or spool data", e);
		}
	}

	/**
	 * Write the event to the forwarder, spooling it to disk if it cannot be sent.
	 * 
	 * @param rec
	 * @throws IOException
	 * @throws DataSerializationException
	 * @throws DataLossException 
	 */
	@Override
	public void write(Record rec) throws IOException, DataLossException, DataSerializationException {
		if (this.mode != Mode.WRITEONLY) {
			throw new IOException("Cannot write to a read stream.");
		}

		// Lowercased before validation, so track names match case-insensitively and spool writers
		// are looked up by the lowercase name.
		final String track = rec.getTrackName().toLowerCase();
		if (track.equals("")) {
			throw new IOException("TrackName cannot be the empty string.");
		}
		if (!trackCache.isValid(track)) {
			throw new IOException("TrackName \"" + track
					+ "\" is not a valid track.");
		}

		// Stamp the source host and property on the record.
		rec.setHostname(localHostName);
		rec.setProperty(property);
		// Reference comparison: only the AUTO_TIMESTAMP object itself triggers a new time, while a
		// separately boxed 0 is kept as is.
		if (rec.getTimestamp() == Record.AUTO_TIMESTAMP) {
			rec.setTimestamp(System.currentTimeMillis());
		}
    	    	
    	final UUID uuid = UUID.randomUUID();
    	// clear followed by two putLongs fills all 16 bytes; setEventID copies the array, so
    	// reusing it on the next write does not change this record.
    	eventid.clear();
            	
    	eventid.putLong(uuid.getMostSignificantBits());
    	eventid.putLong(uuid.getLeastSignificantBits());
    	rec.setEventID(eventid.array());

		// Serialized before the timestamp is reset below, so the sent bytes carry the real time.
		final ByteBuffer buf = serialize(rec);
		// Count the event in the minute it occurred.
		final int minutes = (int) (rec.getTimestamp() / Konstants.MILLI_IN_MINUTE);

		try {
			// A counter failure is only logged; the event is still sent or spooled.
			this.fileCounter.incrementCount(track, minutes);
		}
		catch (IOException e) {
			ALERT_LOG.error(ClientApiErrorCode.COUNTER_INCREMENT,
					"Unable to increment count for track {} in minute {}",
					track,
					minutes);
		}
		
		// Restore the automatic timestamp so a reused record gets a fresh
		// time on its next write.
		rec.setTimestamp(Record.AUTO_TIMESTAMP);
		buf.rewind();
		byte[] bytes = buf.array();
		// Bytes 0 up to the limit are the whole message.
		int size = buf.limit();
		
		for (int i = 0; i < RETRY_COUNT; ++i) {
			if (socket == null) {
				try {
					this.reconnect();
				} catch (IOException e) {
					ALERT_LOG.error(ClientApiErrorCode.FORWARDER_RECONNECT, 
							"Unable to reconnect", e);
					// If reconnecting fails, the remaining attempts are skipped and the event goes
					// straight to spool.
					break;
				}
			}
			try {
				socketOutputStream.write(bytes, 0, size);
				socketOutputStream.flush();
				// Success
				return;
			} catch (IOException e) {
				LOG.warn("Error while writing event", e);
				closeSilently();
			}
		}
		// Reached only after every attempt fails; a spool failure surfaces as DataLossException.
		this.spoolMessage(track, buf);
	}

	/**
	 * Close connection.
	 */
	@Override
	public void close() throws IOException {
		if (socket == null) {
			// already closed
			return;
		}
		try {
			socket.close();
		} finally {
			// The socket is cleared even if close throws, so a later write reconnects.
			socket = null;
		}
	}
	
	/**
	 * Read an event from the Forwarder pipe.
	 * @throws IOException if no valid event could be read from the socket
	 */
	@Override
	public boolean read(Record rec) throws IOException {
		if (mode != Mode.READONLY) {
			throw new IOException("Cannot read from a write stream");
		}
		Exception lastError = null;
		for (int i = 0; i < RETRY_COUNT; ++i) {
			if (socket == null) {
				LOG.warn("Reopening socket in read");
				// A reconnect failure here is not caught and ends the read at once.
				this.reconnect();
			}
			try {
				serializationBuffer.clear();
				int size = this.readSize();
				/*
				 * If the event is larger than the serialization buffer, we
				 * will have to allocate a new bytebuffer just for this
				 * message. This check ensures that the message is readable.
				 */
				int totalSize = Serializer.FIXED_HEADER_SIZE + size;
				ByteBuffer buffer = this.serializationBuffer;
				
				/*
				 * No event will be larger than 1 MiB.  When this happens then
				 * it is better to abandon the socket.
				 */
				if (totalSize > Konstants.MAX_MESSAGE_SIZE) {
					// Throwing drops this socket, since its read position inside the oversized
					// message is lost, and the loop retries on a new connection.
					throw new IOException("Message is too large");
				} else if (totalSize > this.serializationBuffer.capacity()) {
					// The 6 header bytes already read are copied so the new buffer has the same
					// layout.
					buffer = ByteBuffer.allocate(totalSize);
					buffer.put(this.serializationBuffer.array(), 0, Serializer.FIXED_HEADER_SIZE);
				}
				
				this.readRecord(buffer, size);
				// Reset the buffer's position to the start of the variable data.
				buffer.position(Serializer.FIXED_HEADER_SIZE);
				// readRecord writes through the backing array and does not move position, hence
				// the reset above.
				this.deserializer.deserializeRecord(buffer, rec);
				return true;
			} catch (IOException e) {
				LOG.warn("Error while reading socket", e);
				lastError = e;
				// Any failure closes the socket, so a retry starts on a new connection rather than
				// mid-message.
				closeSilently();
			} catch (BadEventTypeVersionException e) {
				LOG.warn("Error reading event header", e);
				lastError = e;
				closeSilently();
			} catch (DataSerializationException e) {
				LOG.warn("Error reading event avro", e);
				lastError = e;
				closeSilently();
			}
		}
		throw new IOException("Unable to read valid event", lastError);
	}
	
	/**
	 * Read an event from the Forwarder pipe.
	 * @param buffer A ByteBuffer to hold the event.  The header should
	 * be present and the buffer should have a capacity of at least
	 * the header size + size.  
	 * @throws IOException if the socket's connection is broken
	 */
	private void readRecord(ByteBuffer buffer, int size) throws IOException {
		int bytesRead = 0;
		int yetToRead = size;
		int offset = Serializer.FIXED_HEADER_SIZE;
		do {
			// read may return fewer bytes than asked: with size 10 and a first read of 4, 6
			// remain, read at offset 10. A size of 0 reads nothing and returns.
			bytesRead = socketInputStream.read(buffer.array(), offset, yetToRead);
			if (bytesRead == -1) {
				LOG.warn("Encountered end of stream when expecting more data to be read");
				throw new IOException("Error reading from socket");
			}
			yetToRead -= bytesRead;
			offset = Serializer.FIXED_HEADER_SIZE + (size - yetToRead);
		} while (yetToRead > 0);
	}
	
	/**
	 * Read the fixed header from the socket into the serialization buffer.
	 * The size is returned.
	 * @return an int representing the size of the internal data array.
	 * @throws IOException
	 * @throws DataSerializationException 
	 */
	private int readSize()
			throws IOException, DataSerializationException {
		this.serializationBuffer.rewind();
		// readFully blocks until all 6 header bytes arrive, or throws at end of stream.
		new DataInputStream(this.socketInputStream).readFully(this.serializationBuffer.array(), 0, Serializer.FIXED_HEADER_SIZE);
		final FixedHeader header =
				Deserializer.parseFixedHeader(this.serializationBuffer);
		return header.getLength();
	}

	/** 
	 * Abstracts socket connecting for testing
	 */
	protected static class SocketFactory {
		private final String hostname;
		private final int port;

		public SocketFactory(String hostname, int port) {
			this.hostname = hostname;
			this.port = port;
		}

		public Socket openNew() throws IOException {
			Socket socket = new Socket();
			socket.connect(new InetSocketAddress(hostname, port), 
					CONNECT_TIMEOUT_MS);
			return socket;
		}
	}
	
	/**
	 * Abstracts creation of SynchronizedSpoolFileWriters for testing
	 */
	protected static class SpoolFileWriterFactory {
		private final long spool_file_size_limit;
		private final long spool_quota;

		public SpoolFileWriterFactory(long spool_file_size_limit, long spool_quota) {
			this.spool_file_size_limit = spool_file_size_limit;
			this.spool_quota = spool_quota;
		}

		public SynchronizedSpoolFileWriter create(File file)
				throws IOException {
			return SynchronizedSpoolFileWriter.create(file, spool_file_size_limit, spool_quota);
		}
	}
}
