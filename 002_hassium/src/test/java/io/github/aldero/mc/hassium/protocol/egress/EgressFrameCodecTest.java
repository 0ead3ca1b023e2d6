/*
 * Exercises EgressFrameCodec with one encoder and one decoder. everyModeRoundTrips feeds inputs
 * chosen to land in each frame mode and checks that the decoded packets equal the input.
 * rejectsBadFramesAndStaysUnchanged sends, after each good frame, a forged or damaged frame that
 * must be rejected with a given message, then the next good frame, which must still decode. So a
 * rejected frame may not change sequence, epoch, history, template or dictionary state. raw and
 * logical build frames by hand using the header layout shown in raw.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import static org.junit.jupiter.api.Assertions.*;

import io.github.aldero.mc.hassium.protocol.egress.EgressFrameCodec.Dictionary;
import io.github.aldero.mc.hassium.protocol.egress.EgressFrameCodec.Encoded;
import io.github.aldero.mc.hassium.protocol.egress.EgressFrameCodec.PacketBytes;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntFunction;
import java.util.zip.CRC32C;
import org.junit.jupiter.api.Test;

class EgressFrameCodecTest {
    /**
     * 2000 random bytes each; random data does not shrink under plain compression. D also serves
     * as dictionary 7.
     */
    static final byte[] R = random(1, 2000), D = random(2, 2000);
    /**
     * In the decoder's lookup only id 7 resolves, to D.
     */
    static final IntFunction<byte[]> DICTS = id -> id == 7 ? D : null;

    static byte[] random(long seed, int n) {
        byte[] b = new byte[n];
        new Random(seed).nextBytes(b);
        return b;
    }

    /**
     * Eight packets under one key. Bytes 16–21 are overwritten with values from Random(frame), and
     * the rest is fixed text ending in #0 or #1, so batches of different frames share a shape but
     * differ in those bytes.
     */
    static List<PacketBytes> batch(int frame, String key) {
        List<PacketBytes> out = new ArrayList<>();
        Random r = new Random(frame);
        for (int i = 0; i < 8; i++) {
            byte[] b = ("entity-move id=42 constant tail of a repeated packet #" + i % 2).getBytes(StandardCharsets.UTF_8);
            for (int j = 0; j < 6; j++) b[16 + j] = (byte) r.nextInt();
            out.add(new PacketBytes(key, b));
        }
        return out;
    }

    /**
     * Encodes, decodes with DICTS and requires every packet back byte for byte; it returns the
     * encoding so callers can check mode and counters.
     */
    static Encoded trip(EgressFrameCodec tx, EgressFrameCodec rx, long epoch, Dictionary dict, List<PacketBytes> packets) {
        Encoded e = tx.encode(packets, epoch, dict);
        List<byte[]> back = rx.decode(e.bytes(), DICTS);
        assertEquals(packets.size(), back.size());
        for (int i = 0; i < back.size(); i++) assertArrayEquals(packets.get(i).bytes(), back.get(i));
        return e;
    }

    static List<PacketBytes> one(byte[] b) {
        return List.of(new PacketBytes("k", b));
    }

    @Test
    void everyModeRoundTrips() {
        try (var tx = new EgressFrameCodec(3); var rx = new EgressFrameCodec(3)) {
            // Random R cannot compress, so it goes RAW; the same R sent again matches the history
            // and goes HISTORY.
            assertEquals(EgressFrameCodec.RAW, trip(tx, rx, 1, null, one(R)).mode());
            assertEquals(EgressFrameCodec.HISTORY, trip(tx, rx, 1, null, one(R)).mode());
            // Repetitive text compresses well on its own, giving ZSTD.
            assertEquals(EgressFrameCodec.ZSTD, trip(tx, rx, 2, null, one("abcdef".repeat(300).getBytes())).mode());
            // D sent with dictionary 7 (which is D) gives TRAINED, and the frame reports 7 as the
            // available dictionary epoch.
            Encoded trained = trip(tx, rx, 3, new Dictionary(7, D), one(D));
            assertEquals(EgressFrameCodec.TRAINED, trained.mode());
            assertEquals(7, trained.availableDictionaryEpoch());
            // The first "move" batch defines a template (definition bytes above 0); the second
            // reuses it with no definition bytes, and each references it 8 times.
            Encoded defined = trip(tx, rx, 3, null, batch(0, "move")), reused = trip(tx, rx, 3, null, batch(1, "move"));
            assertTrue(defined.mapped() && defined.definitionBytes() > 0 && defined.templateReferences() == 8);
            assertTrue(reused.mapped() && reused.definitionBytes() == 0 && reused.templateReferences() == 8);
        }
    }

    /**
     * Body layout: packet count, then length and bytes for each packet, then the tail; a non-empty
     * tail is trailing data.
     */
    static byte[] logical(byte[] tail, byte[]... packets) {
        var w = new EgressBytes.Writer().integer(packets.length);
        for (byte[] p : packets) w.integer(p.length).bytes(p);
        return w.bytes(tail).toByteArray();
    }

    /**
     * Header: version, epoch, sequence, flags, the logical length written twice, CRC32C of the
     * body plus crcDelta, then the body and any extra bytes after it. A crcDelta of 1 makes the
     * CRC wrong.
     */
    static byte[] raw(int version, long epoch, long seq, int flags, byte[] logical, int crcDelta, byte... extra) {
        CRC32C crc = new CRC32C();
        crc.update(logical);
        return new EgressBytes.Writer().integer(version).number(epoch).number(seq).octet(flags).integer(logical.length)
                .integer(logical.length).fixedInt((int) crc.getValue() + crcDelta).bytes(logical).bytes(extra).toByteArray();
    }

    /**
     * Flips the low bit of the last byte, which lies in the body, so the CRC no longer matches.
     */
    static byte[] flip(byte[] frame) {
        byte[] b = frame.clone();
        b[b.length - 1] ^= 1;
        return b;
    }

    /**
     * Reads past the same header fields raw writes, then flips the byte where the reader stopped,
     * the first CRC byte.
     */
    static byte[] badCrc(byte[] frame) {
        var r = new EgressBytes.Reader(frame);
        r.integer(3);
        r.number();
        r.number();
        r.octet();
        r.integer(1 << 23);
        r.integer(1 << 23);
        byte[] b = frame.clone();
        b[b.length - r.remaining()] ^= 1;
        return b;
    }

    @Test
    void rejectsBadFramesAndStaysUnchanged() {
        try (var tx = new EgressFrameCodec(3); var rx = new EgressFrameCodec(3)) {
            tx.encode(one(R), 2, null);
            // Epoch 1 after epoch 2 is rejected.
            assertTrue(assertThrows(IllegalArgumentException.class, () -> tx.encode(one(R), 1, null)).getMessage().contains("Epoch regression"));
            List<List<PacketBytes>> batches = new ArrayList<>();
            List<byte[]> frames = new ArrayList<>();
            for (int f = 0; f < 12; f++) {
                // Frames alternate batch(0) and batch(1) at epoch 3; frame 10 uses a new key and
                // so defines a template, and frame 11 is TRAINED with dictionary 7.
                batches.add(f == 11 ? one(D) : batch(f % 2, f == 10 ? "look" : "move")); // 10 defines a template
                frames.add(tx.encode(batches.get(f), 3, f == 11 ? new Dictionary(7, D) : null).bytes());
            }
            byte[] ok = logical(new byte[0], "hello".getBytes()), trailing = logical(new byte[]{0}, "hello".getBytes());
            // bad[i] arrives when frame i (sequence i + 1) was the last decoded
            byte[][] bad = {raw(2, 3, 2, 0, ok, 0), raw(3, 3, 4, 0, ok, 0), frames.get(2), raw(3, 4, 2, 0, ok, 0),
                    raw(3, 4, 1, EgressFrameCodec.HISTORY, ok, 0), raw(3, 4, 1, 0, ok, 1), flip(raw(3, 3, 8, 0, ok, 0)),
                    raw(3, 3, 9, 0, ok, 0, (byte) 0), raw(3, 3, 10, 0, trailing, 0), badCrc(frames.get(10)), frames.get(11)};
            // Each bad frame fails for one reason only: 0 has the wrong version at the expected
            // sequence 2; 1 skips to 4 while 3 is expected; 2 replays sequence 3; 3 and 4 start
            // epoch 4 at sequence 2, then at 1 with the HISTORY flag; 5 starts epoch 4 at sequence
            // 1 with the CRC off by one; 6 flips a body byte; 7 has an extra byte after the body;
            // 8 has a tail byte inside a valid body; 9 damages the CRC of frame 10, the template
            // definition; 10 needs dictionary 7 while the lookup finds nothing.
            String[] why = {"version", "Sequence", "Sequence", "epoch boundary", "epoch boundary", "CRC", "CRC",
                    "length mismatch", "Trailing", "CRC", "Missing dictionary 7"};
            // Sequence 1 is decoded first, so bad[0] meets a decoder expecting sequence 2.
            rx.decode(frames.get(0), DICTS);
            for (int i = 0; i < bad.length; i++) {
                byte[] b = bad[i];
                // Bad frames get a lookup that returns null for every id.
                var e = assertThrows(IllegalArgumentException.class, () -> rx.decode(b, id -> null));
                assertTrue(e.getMessage().contains(why[i]), i + ": " + e.getMessage());
                // The next real frame must still decode, proving the rejected one left no state
                // behind. For i = 9 this means frame 10 still defines its template, and for i = 10
                // dictionary 7 now resolves through DICTS.
                List<byte[]> back = rx.decode(frames.get(i + 1), DICTS);
                for (int p = 0; p < back.size(); p++) assertArrayEquals(batches.get(i + 1).get(p).bytes(), back.get(p), "after " + i);
            }
        }
    }
}
