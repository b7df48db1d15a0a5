/*
 * Writes COUNT pageview records built from the "pageview" schema, version "1", to a write-only
 * socket stream and then reads them back. A single record object is refilled by every read, first
 * from the track's spool folder and then from a read-only socket stream. The number of records
 * found in the spool decides whether the socket is read at all.
 */
import com.yahoo.dhrainbow.dhapi.AvroEventRecord;
import com.yahoo.dhrainbow.dhapi.DiskStream;
import com.yahoo.dhrainbow.dhapi.Schema;
import com.yahoo.dhrainbow.dhapi.SchemaCache;
import com.yahoo.dhrainbow.dhapi.SocketStream;
import com.yahoo.dhrainbow.dhapi.Stream;
import com.yahoo.dhrainbow.util.Utils;

import java.io.File;

import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;

/**
 * Writes a few pageview records on the track "example" through the event forwarder and reads
 * them back from it. While the forwarder is down the records are spooled: they are then read
 * back from the track's spool folder instead.
 */
public class Example {
    private static final String TRACK = "example";
    private static final int COUNT = 3;

    public static void main(String[] args) throws Exception {
        Schema schema = SchemaCache.getInstance().lookup("pageview", "1");
        // Try-with-resources closes out before in, and only after both reading phases have
        // finished.
        try (SocketStream in = new SocketStream(Stream.Mode.READONLY);
                SocketStream out = new SocketStream(Stream.Mode.WRITEONLY)) {
            for (int i = 1; i <= COUNT; i++) {
                GenericRecord data = new GenericData.Record(schema.getAvroSchema());
                data.put("url", "/page/" + i);
                // The millis values grow in steps of 100, so records 1, 2 and 3 carry 100, 200 and
                // 300.
                data.put("millis", 100L * i);
                AvroEventRecord record = new AvroEventRecord(schema, data);
                record.setTrackName(TRACK);
                out.write(record);
            }

            AvroEventRecord record = new AvroEventRecord();
            int spooled = 0;
            // The track name is appended directly to Stream.SPOOL_DIRECTORY, with no separator
            // added here.
            File spool = new File(Utils.getRoot(), Stream.SPOOL_DIRECTORY + TRACK);
            try (DiskStream disk = new DiskStream(Stream.Mode.READONLY, spool)) {
                while (disk.read(record)) {
                    System.out.println("from the spool: " + record + " track=" + record.getTrackName());
                    spooled++;
                }
            }
            // The loop runs only when the spool yielded nothing, and then reads exactly COUNT
            // records, one for each write.
            for (int i = 0; spooled == 0 && i < COUNT; i++) {
                in.read(record);
                System.out.println("from the forwarder: " + record + " track=" + record.getTrackName()
                        + " host=" + record.getHostname() + " property=" + record.getProperty());
            }
        }
    }
}
