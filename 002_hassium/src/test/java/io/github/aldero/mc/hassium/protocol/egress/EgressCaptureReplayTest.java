/*
 * Produces a capture file the way the mod's exporter does, then runs EgressCaptureReplay.main on
 * it and checks the per-phase CSV. capture points AggregatedPacketExporter at a temporary file
 * through a system property and writes a dictionary sync row. It then exports three frames of
 * eight Probe payloads, each with its native bytes and the encoded frame. replay feeds the file to
 * main with a verify flag; with verification on, a frame the replay cannot reproduce is an error.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import static org.junit.jupiter.api.Assertions.*;

import io.github.aldero.mc.hassium.protocol.AggregatedPacketExporter;
import io.github.aldero.mc.hassium.protocol.DictionarySyncPayload;
import io.github.aldero.mc.hassium.protocol.HassiumPacketIds;
import io.github.aldero.mc.hassium.protocol.PacketTypeHelper;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.GameProtocols;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EgressCaptureReplayTest {
    /**
     * A test payload whose only state is the seed n its encoder uses.
     */
    record Probe(int n) implements CustomPacketPayload {
        static final Type<Probe> TYPE = new Type<>(Identifier.fromNamespaceAndPath("hassiumtest", "probe"));

        @Override
        public Type<Probe> type() {
            return TYPE;
        }
    }

    static final ProtocolInfo<?> PLAY = GameProtocols.clientbound(RegistryAccess.BUILT_IN);

    static {
        // Both payload types must be registered before PLAY can encode custom payload packets that
        // carry them.
        ClientboundCustomPayloadPacket.register(DictionarySyncPayload.TYPE, DictionarySyncPayload.STREAM_CODEC);
        // Each probe writes four 4-byte random fields, each followed by a fixed string, so probes
        // share constant text and differ in random bytes. The same n always gives the same bytes.
        // Decoding is never used and throws.
        ClientboundCustomPayloadPacket.register(Probe.TYPE, StreamCodec.<FriendlyByteBuf, Probe>of((buf, p) -> {
            Random r = new Random(p.n);
            for (String part : new String[]{"block entity", "probe state", "mostly const", "end"}) {
                byte[] field = new byte[4];
                r.nextBytes(field);
                buf.writeBytes(field).writeUtf(part);
            }
        }, buf -> {
            throw new UnsupportedOperationException();
        }));
    }

    /**
     * A new directory per test, so captures and report.csv do not carry over between tests.
     */
    @TempDir
    Path dir;

    static ByteBuf encode(Packet<?> packet) {
        ByteBuf buf = Unpooled.buffer();
        PLAY.codec().encode(buf, packet);
        return buf;
    }

    /** Captures the sync row, then phase "a" (2 frames of 8 probes) and phase "b" (1 frame), the way the mod exports them. */
    Path capture(boolean templates) {
        Path file = dir.resolve("capture-" + templates + ".jsonl");
        Connection connection = new Connection();
        // The property is cleared in finally so exporting stops and does not reach other tests.
        System.setProperty(AggregatedPacketExporter.PROPERTY, file.toString());
        // templates is the only difference between the two captures the tests use.
        try (var codec = new EgressFrameCodec(3, true, templates)) {
            AggregatedPacketExporter.exportNativeBytes(connection, HassiumPacketIds.DICTIONARY_SYNC_S2C,
                    encode(new ClientboundCustomPayloadPacket(new DictionarySyncPayload(0, new byte[0], 0))));
            for (int frame = 0; frame < 3; frame++) {
                // A phase marker comes before frames 0 and 2 only, so phase a holds frames 0–1 (16
                // packets) and phase b holds frame 2 (8 packets).
                if (frame != 1) AggregatedPacketExporter.exportPhase(frame == 0 ? "a" : "b");
                List<EgressFrameCodec.PacketBytes> packets = new ArrayList<>();
                for (int i = 0; i < 8; i++) {
                    // Probe seeds are frame * 8 + i, from 0 to 23, so no two probes repeat.
                    var packet = new ClientboundCustomPayloadPacket(new Probe(frame * 8 + i));
                    String key = PacketTypeHelper.getPacketType(packet).toString();
                    ByteBuf buf = encode(packet);
                    AggregatedPacketExporter.exportNativeBytes(connection, key, buf);
                    packets.add(new EgressFrameCodec.PacketBytes(key, ByteBufUtil.getBytes(buf)));
                }
                // Frames are encoded at epoch 1 with no dictionary, and the exported count is 8.
                AggregatedPacketExporter.exportV3Frame(connection, codec.encode(packets, 1, null).bytes(), packets.size(), 0);
            }
        } finally {
            System.clearProperty(AggregatedPacketExporter.PROPERTY);
        }
        return file;
    }

    List<String> replay(Path capture, boolean verify) throws Exception {
        Path csv = dir.resolve("report.csv");
        // The arguments are the capture file, the CSV output, "1" and the verify flag.
        EgressCaptureReplay.main(new String[]{capture.toString(), csv.toString(), "1", String.valueOf(verify)});
        return Files.readAllLines(csv);
    }

    @Test
    void replaysCaptureIntoCsvPerPhase() throws Exception {
        List<String> rows = replay(capture(true), true);
        // A header plus one row per phase.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).startsWith("phase,frames,packets,actualAggregateWire,"));
        assertTrue(rows.get(1).startsWith("a,2,16,"), rows.get(1));
        assertTrue(rows.get(2).startsWith("b,1,8,"), rows.get(2));
        String[] a = rows.get(1).split(",");
        // Column 8 (the ninth) counts template references: all 16 packets in phase a.
        assertEquals("16", a[8], "template references");
    }

    @Test
    void frameNotReproducedFailsOnlyWhenVerifying() throws Exception {
        Path capture = capture(false);
        // Without templates, verification throws; with it off, the CSV still gets its header and
        // two rows.
        var e = assertThrows(IllegalStateException.class, () -> replay(capture, true));
        assertEquals("Replay did not reproduce the actual selected frame", e.getMessage());
        assertEquals(3, replay(capture, false).size());
    }
}
