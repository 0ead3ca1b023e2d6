/*
 * Builds a small replay corpus in memory, writes it to a temp file, runs the replay tool's main on
 * it and checks the CSV it produces. It also checks that a wrong magic number, or bytes left after
 * the last frame, raise an IOException whose message names the problem.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Random;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EgressReplayTest {
    @TempDir
    Path dir;

    /** One dataset "d": dictionary 5, a plain frame of two packets and a frame of one packet using dictionary 5. */
    static byte[] corpus(int magic, boolean trailing) throws IOException {
        byte[] dict = new byte[1000];
        // The fixed seed makes the dictionary bytes, and so the replay figures, the same on every
        // run.
        new Random(3).nextBytes(dict);
        var bytes = new ByteArrayOutputStream();
        var out = new DataOutputStream(bytes);
        out.writeInt(magic);
        out.writeInt(1);
        out.writeUTF("d");
        out.writeInt(1);
        out.writeInt(5);
        out.writeInt(dict.length);
        out.write(dict);
        out.writeInt(2);
        for (int frame = 0; frame < 2; frame++) {
            out.writeUTF("conn-1");
            // The first frame writes 0 here and the second writes 5, the id of the dictionary
            // written above.
            out.writeInt(frame == 0 ? 0 : 5);
            List<byte[]> packets = frame == 0 ? List.of("a".repeat(300).getBytes(), new byte[]{1, 2, 3}) : List.of(dict);
            out.writeInt(packets.size());
            for (byte[] p : packets) {
                // Keys differ by packet length: minecraft:p300, minecraft:p3 and minecraft:p1000.
                out.writeUTF("minecraft:p" + p.length);
                out.writeInt(p.length);
                out.write(p);
            }
        }
        // Adds a single zero byte after the last frame.
        if (trailing) out.write(0);
        return bytes.toByteArray();
    }

    String[] run(byte[] corpus) throws Exception {
        Path in = Files.write(dir.resolve("c.eg3r"), corpus), csv = dir.resolve("r.csv");
        EgressReplay.main(new String[]{in.toString(), csv.toString()});
        return Files.readAllLines(csv).toArray(String[]::new);
    }

    @Test
    void replaysCorpusIntoCsv() throws Exception {
        String[] rows = run(corpus(0x45473352, false));
        assertEquals(2, rows.length);
        assertTrue(rows[0].startsWith("dataset,frames,packets,inputBytes,independentWireBytes,"));
        // Two frames, three packets and 300 + 3 + 1000 = 1303 input bytes.
        assertTrue(rows[1].startsWith("d,2,3,1303,"), rows[1]);
    }

    @Test
    void rejectsBadMagicAndTrailingBytes() {
        // The bad magic differs from the good one only in its last byte.
        assertTrue(assertThrows(IOException.class, () -> run(corpus(0x45473351, false))).getMessage().contains("Invalid"));
        assertTrue(assertThrows(IOException.class, () -> run(corpus(0x45473352, true))).getMessage().contains("Trailing"));
    }
}
