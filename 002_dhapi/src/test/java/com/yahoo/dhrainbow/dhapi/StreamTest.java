/*
 * Exercises the record streams end to end against the directory tree and settings that TestRoot
 * lays out. The DiskStream tests write mixed record kinds into a temporary folder and read them
 * back in order, both alone and behind SynchronizedStream with four writer threads. The
 * SocketStream tests bind a loopback ServerSocket on the port written into the settings, so the
 * test plays the forwarder. Writes arrive as framed records stamped with host, property, timestamp
 * and event id, and are counted per track and minute. Reads must reassemble frames split across
 * packets and refuse garbage. With no listener, writes go to the per-track spool directory and
 * raise an alert.
 */
package com.yahoo.dhrainbow.dhapi;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

@SuppressWarnings("deprecation")
public class StreamTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void layOut() throws Exception {
		TestRoot.layOut();
	}

	/**
	 * Binds the loopback port that TestRoot wrote as eventforwarder_port, so a SocketStream
	 * created afterwards connects here. Address reuse lets consecutive tests bind the same port
	 * while an earlier connection on it is still closing.
	 */
	private static ServerSocket listen() throws IOException {
		ServerSocket server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), TestRoot.port));
		return server;
	}

	/**
	 * Reads until the stream reports no more records, reusing one record object, then closes the
	 * stream.
	 */
	private static List<String> readNames(Stream stream) throws Exception {
		List<String> names = new ArrayList<String>();
		AvroEventRecord record = new AvroEventRecord();
		while (stream.read(record)) {
			names.add(TestRoot.name(record));
		}
		stream.close();
		return names;
	}

	@Test
	public void diskStreamReadsBackWhatItWrote() throws Exception {
		// Three record kinds go into one stream and are read back in the same order, each into a
		// record of the matching kind.
		DiskStream out = new DiskStream(Stream.Mode.WRITEONLY, folder.getRoot());
		out.write(TestRoot.avroRecord("first", "track1"));
		EventRecord event = EventRecord.create(TestRoot.schema("1"));
		event.get("name").setValue("second");
		out.write(event);
		out.write(new ByteBlobEventRecord(ByteBuffer.wrap(new byte[] { 7 })));
		out.close();

		DiskStream in = new DiskStream(Stream.Mode.READONLY, folder.getRoot());
		AvroEventRecord avro = new AvroEventRecord();
		assertTrue(in.read(avro));
		assertEquals("first", TestRoot.name(avro));
		EventRecord readEvent = EventRecord.create(null);
		assertTrue(in.read(readEvent));
		assertEquals("second", readEvent.get("name").get());
		ByteBlobEventRecord blob = new ByteBlobEventRecord();
		assertTrue(in.read(blob));
		assertEquals(ByteBuffer.wrap(new byte[] { 7 }), blob.getData());
		// At the end, read returns false instead of throwing, and a READONLY stream refuses writes
		// with IOException.
		assertFalse(in.read(avro));
		assertThrows(IOException.class, () -> in.write(avro));
		in.close();
	}

	@Test
	public void synchronizedStreamKeepsWritesFromSeveralThreads() throws Exception {
		Stream out = new SynchronizedStream(new DiskStream(Stream.Mode.WRITEONLY, folder.getRoot()));
		List<Thread> threads = new ArrayList<Thread>();
		for (int t = 0; t < 4; t++) {
			// Four threads of 25 writes each must yield exactly 100 records. An exception here
			// ends only this thread, because JUnit does not see it, so a lost write shows up as a
			// short count below.
			Thread thread = new Thread(() -> {
				try {
					for (int i = 0; i < 25; i++) {
						out.write(TestRoot.avroRecord("event", "track1"));
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			thread.start();
			threads.add(thread);
		}
		for (Thread thread : threads) {
			thread.join();
		}
		out.close();
		assertEquals(100, readNames(new DiskStream(Stream.Mode.READONLY, folder.getRoot())).size());
	}

	@Test
	public void tracksAreTheWritableSpoolDirectories() throws Exception {
		TrackCache tracks = TrackCache.getInstance();
		assertTrue(tracks.isValid("track1"));
		assertTrue(tracks.isValid("spooled"));
		assertFalse(tracks.isValid("notatrack"));
		// TestRoot creates two spool directories and also places notatrack there as a plain file,
		// so only the two directories count as tracks.
		assertEquals(2, tracks.getTrackSet().size());
	}

	@Test
	public void socketStreamSendsFramedStampedRecordsAndCountsThem() throws Exception {
		// Resource order matters: the server is listening before the stream is created and
		// connects, and accept then takes that connection. Closing runs in reverse.
		try (ServerSocket server = listen(); SocketStream out = new SocketStream(Stream.Mode.WRITEONLY);
				Socket peer = server.accept()) {
			// The track is given as "Track1". The record keeps that spelling, while the counter
			// file checked below is named with "track1".
			AvroEventRecord record = TestRoot.avroRecord("sent", "Track1");
			out.write(record);
			// An empty or unknown track is refused on write.
			assertThrows(IOException.class, () -> out.write(TestRoot.avroRecord("none", "")));
			assertThrows(IOException.class, () -> out.write(TestRoot.avroRecord("none", "nosuch")));

			DataInputStream in = new DataInputStream(peer.getInputStream());
			ByteBuffer frame = ByteBuffer.allocate(4096);
			// Rebuilds the frame as it was sent (a 2-byte version, a 4-byte length, then that many
			// bytes) in a buffer laid out the same way, so the Deserializer can parse it.
			frame.putShort(in.readShort());
			int length = in.readInt();
			frame.putInt(length);
			in.readFully(frame.array(), 6, length);
			frame.flip().limit(6 + length);
			assertEquals(record.getInterfaceVersion(), Deserializer.parseFixedHeader(frame).getVersion());
			AvroEventRecord sent = new AvroEventRecord();
			new Deserializer().deserializeRecord(frame, sent);

			assertEquals("sent", TestRoot.name(sent));
			assertEquals("Track1", sent.getTrackName());
			// Before sending, the stream fills in the host name, the property, a nonzero timestamp
			// and an event id other than the automatic placeholder.
			assertEquals(InetAddress.getLocalHost().getHostName(), sent.getHostname());
			assertEquals("example", sent.getProperty());
			assertNotEquals(0L, sent.getTimestamp().longValue());
			assertFalse(java.util.Arrays.equals(Record.AUTO_EVENTID, sent.getEventID()));
			// The minute is milliseconds / 60000 of the record's timestamp, and the file holds one
			// byte per event, so a single write gives "1".
			File counts = new File(TestRoot.ROOT, "var/dh_rainbow/counter/track1_" + sent.getTimestamp() / 60000);
			assertArrayEquals("1".getBytes(UTF_8), Files.readAllBytes(counts.toPath()));
		}
	}

	@Test
	public void socketStreamSpoolsPerTrackWithoutAForwarder() throws Exception {
		// No listener is bound on the forwarder port in this test, so the stream spools instead of
		// sending.
		SocketStream out = new SocketStream(Stream.Mode.WRITEONLY);
		out.write(TestRoot.avroRecord("spooled-1", "spooled"));
		out.write(TestRoot.avroRecord("spooled-2", "spooled"));
		out.close();

		File spool = new File(TestRoot.ROOT, "var/dh_rainbow/spool/spooled");
		assertEquals(List.of("spooled-1", "spooled-2"), readNames(new DiskStream(Stream.Mode.READONLY, spool)));
		// The first file in the API alert directory must carry the alert together with its code.
		String alerts = new String(Files.readAllBytes(new File(TestRoot.ROOT, "logs/dh_rainbow/api").listFiles()[0].toPath()), UTF_8);
		assertTrue(alerts, alerts.contains("ERROR: #32768 No EventForwarder"));
	}

	@Test
	public void socketStreamRefusesAnEmptyProperty() throws Exception {
		// With the property set to empty, the constructor must fail. The finally block rewrites
		// the shipped settings so later tests see the original value.
		TestRoot.writeConfig("dh_property", "");
		try {
			assertThrows(IOException.class, () -> new SocketStream(Stream.Mode.WRITEONLY));
		} finally {
			TestRoot.writeConfig("dh_property", null);
		}
	}

	@Test
	public void socketStreamReadsRecordsFromTheForwarder() throws Exception {
		try (ServerSocket server = listen(); SocketStream in = new SocketStream(Stream.Mode.READONLY);
				Socket peer = server.accept()) {
			// Closing the listening socket after accept leaves the accepted connection open and
			// takes no further connections.
			server.close();
			Serializer serializer = new Serializer();
			ByteBuffer buffer = ByteBuffer.allocate(4096);
			ByteArrayOutputStream frames = new ByteArrayOutputStream();
			for (String name : new String[] { "one", "two" }) {
				serializer.serializeRecord(TestRoot.avroRecord(name, "track1"), buffer);
				// The serializer is expected to leave each frame at the start of the buffer's
				// array, with limit as its length. The frames are concatenated to form one byte
				// stream.
				frames.write(buffer.array(), 0, buffer.limit());
			}
			// the first header arrives in two pieces
			OutputStream out = peer.getOutputStream();
			// The three bytes are the 2-byte version and one of the four length bytes, so the
			// reader must wait for the rest, which another thread sends 200 ms later.
			out.write(frames.toByteArray(), 0, 3);
			out.flush();
			Thread rest = new Thread(() -> {
				try {
					Thread.sleep(200);
					out.write(frames.toByteArray(), 3, frames.size() - 3);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			rest.start();
			AvroEventRecord record = new AvroEventRecord();
			assertTrue(in.read(record));
			assertEquals("one", TestRoot.name(record));
			assertTrue(in.read(record));
			assertEquals("two", TestRoot.name(record));
			rest.join();
		}
	}

	@Test
	public void socketStreamReadRefusesGarbage() throws Exception {
		try (ServerSocket server = listen(); SocketStream in = new SocketStream(Stream.Mode.READONLY)) {
			// Serves at most two connections, sending each eight bytes that are not a frame and
			// then closing it. A failed accept ends the thread.
			Thread forwarder = new Thread(() -> {
				for (int i = 0; i < 2; i++) {
					try (Socket peer = server.accept()) {
						peer.getOutputStream().write("garbage!".getBytes(UTF_8));
					} catch (IOException e) {
						return;
					}
				}
			});
			forwarder.start();
			assertThrows(IOException.class, () -> in.read(new AvroEventRecord()));
			forwarder.join();
		}
	}
}
