/*
 * Round-trips small event batches through EventBatchBuilder and EventBatch for each batch type,
 * checking type, count, timestamp histogram, payloads and checksum. Every batch comes from the
 * same three hand-built events, so EVENTS and HISTOGRAM are the expected results throughout. The
 * stream test also parses the bytes with the separate com.yahoo.dhrainbow.util.batch parser, so
 * the two implementations must agree on the format, and both must refuse the same malformed
 * inputs. The last test builds a PRISM_UFF batch in place with EventBatchBuilderPrism, writing
 * event bytes straight into its buffer.
 */
package com.yahoo.dhrainbow.batchutil;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class EventBatchTest {
    private static final List<String> EVENTS = List.of("a", "bb", "ccc");
    /**
     * Timestamps used by builder(): two events at 100 and one at 101, so 100 maps to 2 and 101 to
     * 1.
     */
    private static final Map<Integer, Integer> HISTOGRAM = Map.of(100, 2, 101, 1);

    /**
     * Lays out one event the way data() reads it back: a 2-byte field holding a fixed value that
     * no test inspects, a 4-byte payload length, then the UTF-8 payload. For example, "bb" takes 6
     * + 2 = 8 bytes.
     */
    private static ByteBuffer event(String data) {
        byte[] bytes = data.getBytes(UTF_8);
        ByteBuffer event = ByteBuffer.allocate(6 + bytes.length);
        // The flip leaves position 0 and the limit at the end, so the whole event is readable by
        // the builder.
        event.putShort((short) -3716).putInt(bytes.length).put(bytes).flip();
        return event;
    }

    private static EventBatchBuilder builder(EventBatchType type) {
        EventBatchBuilder builder = new EventBatchBuilder(type);
        builder.add(event("a"), 100);
        builder.add(event("bb"), 100);
        builder.add(event("ccc"), 101);
        return builder;
    }

    /**
     * writeTo fills the buffer from position 0, and flip then sets the limit to the bytes written,
     * so the result holds exactly one batch; 4096 bytes is ample for these few small events.
     */
    private static ByteBuffer bytes(EventBatchBuilder builder) throws IOException {
        ByteBuffer out = ByteBuffer.allocate(4096);
        builder.writeTo(out);
        return out.flip();
    }

    /**
     * Reads the payload with the layout of event(). The absolute getInt(2) reads the length
     * without moving the position, which assumes each yielded buffer starts its event at index 0;
     * position(6) then skips the header.
     */
    private static List<String> data(Iterable<ByteBuffer> events) {
        List<String> list = new ArrayList<String>();
        for (ByteBuffer event : events) {
            byte[] bytes = new byte[event.getInt(2)];
            event.position(6);
            event.get(bytes);
            list.add(new String(bytes, UTF_8));
        }
        return list;
    }

    @Test
    public void checksummedBatchParsesBackAndDetectsAChangedByte() throws IOException {
        ByteBuffer bytes = bytes(builder(EventBatchType.EMITTER_ROUTER));
        EventBatch batch = new EventBatch(bytes);
        assertEquals(EventBatchType.EMITTER_ROUTER, batch.getType());
        assertEquals(3, batch.size());
        assertEquals(HISTOGRAM, batch.getTimestampHistogram());
        assertEquals(EVENTS, data(batch));
        assertTrue(batch.checksumMatches());

        // The test treats the batch header as 10 bytes, so offset 10 + 6 also skips the first
        // event's header and turns its payload "a" into "x"; the stored checksum must then stop
        // matching.
        bytes.put(10 + 6, (byte) 'x');
        assertFalse(new EventBatch(bytes).checksumMatches());
    }

    @Test
    public void compressedBatchIteratesTwiceAndDecompresses() throws IOException {
        EventBatch batch = new EventBatch(bytes(builder(EventBatchType.ROUTER_GATEWAY)));
        assertEquals(EventBatchType.ROUTER_GATEWAY, batch.getType());
        assertEquals(EVENTS, data(batch));
        assertEquals(EVENTS, data(batch));
        // The decompressed data is the three events back to back: three 6-byte headers plus
        // payloads of 1 + 2 + 3 = 6 bytes, 24 in all.
        assertEquals(3 * 6 + 6, batch.dataByteBuffer().remaining());
        assertEquals(HISTOGRAM, batch.getTimestampHistogram());
        // This type carries no checksum, so asking for one throws instead of returning false.
        assertThrows(UnsupportedOperationException.class, batch::checksumMatches);
    }

    @Test
    public void addAllMergesEventsAndHistogram() throws IOException {
        EventBatchBuilder builder = new EventBatchBuilder(EventBatchType.EMITTER_ROUTER);
        builder.add(event("d"), 101);
        // The events of a ROUTER_GATEWAY batch are appended after "d", and the merged batch is
        // written as EMITTER_ROUTER, so it gets a checksum. The histogram counts add: 101 goes
        // from 1 to 1 + 1 = 2.
        builder.addAll(new EventBatch(bytes(builder(EventBatchType.ROUTER_GATEWAY))));

        EventBatch merged = new EventBatch(bytes(builder));
        assertEquals(List.of("d", "a", "bb", "ccc"), data(merged));
        assertEquals(Map.of(100, 2, 101, 2), merged.getTimestampHistogram());
        assertEquals(4, merged.size());
        assertTrue(merged.checksumMatches());
    }

    @Test
    public void streamWrittenBatchesParseInBothParts() throws IOException {
        // Writing to an OutputStream is a second output path next to writeTo(ByteBuffer), and for
        // every type its bytes must parse in both parsers.
        for (EventBatchType type : EventBatchType.values()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            builder(type).writeTo(out);
            ByteBuffer bytes = ByteBuffer.wrap(out.toByteArray());

            EventBatch batch = new EventBatch(bytes);
            assertEquals(EVENTS, data(batch));
            com.yahoo.dhrainbow.util.batch.EventBatch utilBatch = new com.yahoo.dhrainbow.util.batch.EventBatch(bytes);
            // The two parsers have their own type classes, so only the numeric ids can be
            // compared.
            assertEquals(type.getId(), utilBatch.getType().getId());
            assertEquals(EVENTS, data(utilBatch));
            assertEquals(HISTOGRAM, utilBatch.getTimestampHistogram());
            // Only checksummed types are asked, since the others throw as in the compressed test.
            if (type.hasChecksum()) {
                assertTrue(batch.checksumMatches());
                assertTrue(utilBatch.checksumMatches());
            }
        }
    }

    /**
     * Both parsers get the same buffer, and each must throw its own ParseException.
     */
    private static void assertRefused(ByteBuffer bytes) {
        assertThrows(EventBatch.ParseException.class, () -> new EventBatch(bytes));
        assertThrows(com.yahoo.dhrainbow.util.batch.EventBatch.ParseException.class,
                () -> new com.yahoo.dhrainbow.util.batch.EventBatch(bytes));
    }

    @Test
    public void malformedBatchesAreRefused() throws IOException {
        // Nine zero bytes, one fewer than the ten-byte inputs below.
        assertRefused(ByteBuffer.allocate(9));
        // Ten bytes whose leading short, 0x1234, is expected to match no batch type.
        assertRefused(ByteBuffer.allocate(10).putShort(0, (short) 0x1234));
        // A valid type with the int at offset 6 set to 1, but no event bytes behind it.
        assertRefused(ByteBuffer.allocate(10).putShort(0, EventBatchType.EMITTER_ROUTER.getId()).putInt(6, 1));
        // A genuine batch with the int at offset 2 rewritten to 4.
        assertRefused(bytes(builder(EventBatchType.EMITTER_ROUTER)).putInt(2, 4));
    }

    @Test
    public void staleWhenAllEventsAreOlderThanTheThreshold() throws IOException {
        // Minutes since the epoch, the unit these timestamps are given in.
        int now = (int) (System.currentTimeMillis() / 60000);
        EventBatchBuilder builder = new EventBatchBuilder(EventBatchType.EMITTER_ROUTER);
        builder.add(event("old"), now - 10);
        EventBatch old = new EventBatch(bytes(builder));
        // The recent batch is written from the same builder after one more event at the current
        // minute. With a threshold of 5, the batch holding only the 10-minute-old event is stale
        // and this one is not.
        builder.add(event("new"), now);
        EventBatch recent = new EventBatch(bytes(builder));

        assertTrue(old.isStale(5));
        assertFalse(recent.isStale(5));
        // A negative threshold is expected not to mark even the 10-minute-old batch stale.
        assertFalse(old.isStale(-1));
    }

    @Test
    public void prismBatchIsBuiltInPlace() throws IOException {
        EventBatchBuilderPrism prism = new EventBatchBuilderPrism(64);
        // Before any event is recorded, there is no batch to take.
        assertNull(prism.getFinalBatch());
        for (String data : List.of("a", "bb")) {
            // Each event is copied straight into the content buffer, and recordEvent gets the
            // buffer position just after it, marking where that event ends.
            ByteBuffer content = prism.getContentBuffer();
            content.put(event(data));
            prism.recordEvent(content.position());
        }
        assertEquals(2, prism.getEventCount());

        EventBatch batch = new EventBatch(prism.getFinalBatch());
        assertEquals(EventBatchType.PRISM_UFF, batch.getType());
        assertEquals(List.of("a", "bb"), data(batch));
        assertTrue(batch.checksumMatches());
        // Taking the final batch hands it over, so a second call returns null.
        assertNull(prism.getFinalBatch());

        prism.allocateBuffer(40);
        // After reallocating to 40 bytes, an end position of 7 is expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> prism.recordEvent(7));
    }
}
