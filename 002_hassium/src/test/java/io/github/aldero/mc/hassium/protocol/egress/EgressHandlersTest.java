/*
 * Tests the egress handlers in both directions on Netty embedded channels. The outbound handler
 * batches plain buffers into frames that start with a 0x7F marker, while barriers and non-buffer
 * messages pass through in place. The inbound handler unpacks those frames in order. Two tests
 * push a queue past its 8 MiB cap. The last test checks how the pipeline installs, records
 * per-buffer metadata and activates a client.
 */
package io.github.aldero.mc.hassium.protocol.egress;

import static org.junit.jupiter.api.Assertions.*;

import io.github.aldero.mc.hassium.GameChannels;
import io.github.aldero.mc.hassium.protocol.HassiumConnectionRegistry;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.network.Connection;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.game.ClientboundBundleDelimiterPacket;
import org.junit.jupiter.api.Test;

class EgressHandlersTest {
    static final ProtocolInfo<?> PLAY = GameChannels.PLAY;
    /**
     * Keyed by identity because ByteBuf equality compares readable content. Only the exact buffer
     * put here counts as a barrier; every other buffer gets the default non-barrier metadata.
     */
    final Map<ByteBuf, EgressPipeline.Metadata> barriers = new IdentityHashMap<>();
    final AtomicReference<Throwable> failed = new AtomicReference<>();

    EgressOutboundHandler server() {
        // Always enabled, with metadata looked up per buffer. Each frame is written as 0x7F
        // followed by the frame bytes, tasks run inline, and any failure lands in failed.
        return new EgressOutboundHandler(new Connection(), () -> true,
                b -> barriers.getOrDefault(b, new EgressPipeline.Metadata("test:packet", PLAY, false)),
                (protocol, out, frame) -> out.writeByte(0x7F).writeBytes(frame), Runnable::run, (ctx, e) -> failed.set(e));
    }

    EgressInboundHandler client(boolean ready) {
        // A buffer whose first readable byte is 0x7F yields the bytes after the marker; any other
        // buffer yields null. ready tells the handler whether it may deliver its input or must
        // hold it.
        return new EgressInboundHandler(new Connection(), b -> b.getByte(b.readerIndex()) == 0x7F
                ? ByteBufUtil.getBytes(b, b.readerIndex() + 1, b.readableBytes() - 1) : null,
                Runnable::run, (ctx, e) -> failed.set(e), () -> ready);
    }

    static ByteBuf packet(String text) {
        return Unpooled.copiedBuffer(text.getBytes());
    }

    static List<Object> drain(EmbeddedChannel channel, boolean outbound) {
        List<Object> messages = new ArrayList<>();
        // Tasks queued on the embedded loop run first, so the messages they produce are included.
        channel.runPendingTasks();
        for (Object m; (m = outbound ? channel.readOutbound() : channel.readInbound()) != null; ) messages.add(m);
        return messages;
    }

    static String text(Object message) {
        ByteBuf buf = (ByteBuf) message;
        // Decodes the readable bytes without moving the reader index.
        return buf.toString(buf.readerIndex(), buf.readableBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    @Test
    void batchesBecomeFramesThatUnpackInOrderWithBarriersAndControlInPlace() {
        EgressOutboundHandler handler = server();
        EmbeddedChannel server = new EmbeddedChannel(handler);
        ByteBuf barrier = packet("barrier");
        barriers.put(barrier, new EgressPipeline.Metadata("test:barrier", PLAY, true));
        server.write(packet("a"));
        server.write(packet("b"));
        server.write(barrier);
        server.write("control");
        server.write(packet("c"));
        handler.requestFlush();
        List<Object> wire = drain(server, true);
        // There are four messages: a frame with a and b, the barrier as written, the control
        // string, then a frame with c. The barrier and the string close the first batch and keep
        // their places.
        assertEquals(4, wire.size());
        assertEquals("control", wire.get(2));
        assertEquals("barrier", text(wire.get(1)));
        assertEquals(0x7F, ((ByteBuf) wire.get(3)).getByte(0));

        EmbeddedChannel client = new EmbeddedChannel(client(true));
        // Each wire message goes in as it came out, giving back the five original messages in
        // order.
        wire.forEach(client::writeInbound);
        List<String> received = new ArrayList<>();
        for (Object m : drain(client, false)) received.add(m instanceof ByteBuf ? text(m) : (String) m);
        assertEquals(List.of("a", "b", "barrier", "control", "c"), received);
        assertNull(failed.get());
    }

    @Test
    void outboundQueuePast8MiBFailsTheChannel() {
        EmbeddedChannel server = new EmbeddedChannel(server());
        server.write(packet("pending"));
        // No flush is requested, so the seven pending bytes and a buffer of HARD_LIMIT bytes stay
        // queued together and exceed the cap.
        server.write(Unpooled.wrappedBuffer(new byte[EgressOutboundHandler.HARD_LIMIT]));
        assertTrue(failed.get().getMessage().contains("Outbound queue exceeds 8 MiB"));
    }

    @Test
    void inboundFifoPast8MiBWhileNotReadyFailsAndABadCarrierFails() {
        EmbeddedChannel waiting = new EmbeddedChannel(client(false));
        // 5 << 20 is 5,242,880 bytes, below 8,388,608, so a client that is not ready holds it
        // without failing; the second buffer brings the total to 10 MiB.
        waiting.writeInbound(Unpooled.wrappedBuffer(new byte[5 << 20]));
        assertNull(failed.get());
        waiting.writeInbound(Unpooled.wrappedBuffer(new byte[5 << 20]));
        assertTrue(failed.get().getMessage().contains("Inbound FIFO exceeds 8 MiB"));

        // Cleared so the next assertion sees only the ready client's failure.
        failed.set(null);
        EmbeddedChannel client = new EmbeddedChannel(client(true));
        // The buffer starts with the marker, so the six bytes after it reach the handler, which
        // rejects them once pending tasks run.
        client.writeInbound(Unpooled.wrappedBuffer(new byte[] {0x7F, 3, 1, 1, 0, 9, 9}));
        client.runPendingTasks();
        assertNotNull(failed.get());
    }

    @Test
    void pipelineInstallsOnceRecordsMetadataAndActivatesTheClient() {
        Connection connection = new Connection();
        EmbeddedChannel channel = GameChannels.server(connection);
        EgressPipeline.installServer(channel.pipeline().context("encoder"));
        List<String> names = channel.pipeline().names();
        assertEquals(1, names.stream().filter(EgressPipeline.OUT::equals).count());
        // Names run from head to tail and outbound data moves from tail to head. So OUT receives
        // the encoder's output, and the wire meter sees bytes after the prepender has added its
        // length field.
        assertTrue(names.indexOf("hassium_wire_meter") < names.indexOf("prepender"));
        assertTrue(names.indexOf(EgressPipeline.OUT) < names.indexOf("encoder"));

        ByteBuf bytes = Unpooled.buffer();
        // Metadata is recorded only between the two callback calls, so the bundle delimiter
        // encoded inside them is stored as a barrier for bytes.
        EgressPipeline.callback(channel, true);
        EgressPipeline.encoded(channel.pipeline().context("encoder"), new ClientboundBundleDelimiterPacket(), bytes, PLAY);
        EgressPipeline.callback(channel, false);
        EgressPipeline.Metadata meta = EgressPipeline.take(channel, bytes);
        assertEquals("minecraft:bundle_delimiter", meta.key());
        assertTrue(meta.barrier());
        // take removes the entry, so a second lookup of the same buffer gives null.
        assertNull(EgressPipeline.take(channel, bytes));

        AtomicBoolean acked = new AtomicBoolean();
        // Activation needs a PLAY decoder, and IN must end up ahead of it so that inbound bytes
        // pass IN before decoding.
        channel.pipeline().addFirst("decoder", new GameChannels.MixedDecoder());
        EgressPipeline.activateClient(connection, () -> acked.set(true));
        channel.runPendingTasks();
        assertTrue(acked.get());
        assertTrue(HassiumConnectionRegistry.isEnabled(connection));
        assertTrue(channel.pipeline().names().indexOf(EgressPipeline.IN) < channel.pipeline().names().indexOf("decoder"));

        Connection notReady = new Connection();
        // This channel holds only the connection and no decoder, so activation must not
        // acknowledge; it closes the channel instead.
        EmbeddedChannel other = new EmbeddedChannel(notReady);
        EgressPipeline.activateClient(notReady, () -> fail("ack without a PLAY decoder"));
        other.runPendingTasks();
        assertFalse(other.isOpen());
    }
}
