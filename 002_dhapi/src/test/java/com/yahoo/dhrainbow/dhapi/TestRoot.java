/*
 * Port is zero until layOut has run once, so it doubles as the flag that makes layOut run only
 * once per JVM. writeConfig then keeps the settings file pointed at that port, and the record
 * helpers build testevent records from schema version 1.
 */
package com.yahoo.dhrainbow.dhapi;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Lays out $ROOT (set by surefire) from the shipped settings file, once per test JVM:
 * tracks "track1" and "spooled", a schema under ROOT, and a free forwarder port.
 */
final class TestRoot {
	static final File ROOT = new File(System.getenv("ROOT"));
	/**
	 * Zero until layOut finishes; also the eventforwarder_port written into the settings.
	 */
	static int port;

	static synchronized void layOut() throws IOException {
		if (port != 0) {
			return;
		}
		// Wipes whatever a previous run left under ROOT before rebuilding it.
		delete(ROOT);
		for (String dir : new String[] { "var/dh_rainbow/spool/track1", "var/dh_rainbow/spool/spooled",
				"var/dh_rainbow/counter", "logs/dh_rainbow/api", "conf/dh_rainbow/schemas" }) {
			new File(ROOT, dir).mkdirs();
		}
		// A plain file among the spool directories, so TrackCache must skip it.
		new File(ROOT, "var/dh_rainbow/spool/notatrack").createNewFile();
		// Only version 2 of the schema is copied under ROOT.
		try (InputStream schema = TestRoot.class.getResourceAsStream("/testevent_2.avsc")) {
			Files.copy(schema, new File(ROOT, "conf/dh_rainbow/schemas/testevent_2.avsc").toPath());
		}
		// Port 0 lets the OS pick a free port. The socket is closed at once so tests can bind that
		// number themselves.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		writeConfig("dh_property", null);
	}

	private static void delete(File file) {
		// listFiles gives null for a plain file or a missing path, which is where the recursion
		// stops.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/** Writes the shipped settings with the test's port, and the given key set to the given value. */
	static void writeConfig(String key, String value) throws IOException {
		Properties config = new Properties();
		// The shipped settings are read from a path relative to the working directory, one level
		// above it.
		try (FileReader shipped = new FileReader("../conf/dh_rainbow/dh_config.properties")) {
			config.load(shipped);
		}
		config.setProperty("eventforwarder_port", Integer.toString(port));
		// A null value writes the shipped settings with only the port changed, which is how an
		// override is restored.
		if (value != null) {
			config.setProperty(key, value);
		}
		try (FileWriter out = new FileWriter(new File(ROOT, "conf/dh_rainbow/dh_config.properties"))) {
			config.store(out, null);
		}
	}

	static Schema schema(String version) throws Exception {
		return SchemaCache.getInstance().lookup("testevent", version);
	}

	static AvroEventRecord avroRecord(String name, String track) throws Exception {
		Schema schema = schema("1");
		GenericRecord data = new GenericData.Record(schema.getAvroSchema());
		// Sets two of the schema's fields and leaves the rest unset.
		data.put("name", name);
		data.put("count", 3);
		AvroEventRecord record = new AvroEventRecord(schema, data);
		record.setTrackName(track);
		return record;
	}

	static String name(AvroEventRecord record) {
		// String.valueOf turns both Avro's Utf8 and a null into a String for comparison.
		return String.valueOf(((GenericRecord) record.getData()).get("name"));
	}
}
