/*
 * Tests NeoForgeEncodedPacketReuse, which keeps the bytes captured for a packet on a channel and
 * writes them back once when that packet is encoded again. An EmbeddedChannel holds the test
 * Encoder, whose native protocol is PLAY, and a Connection that HassiumConnectionRegistry may mark
 * enabled; the reuse code is given the encoder's context. A hit needs the same packet instance and
 * the same protocol instance, and it uses up the entry. Nothing is stored for a connection that is
 * not enabled.
 */
package io.github.aldero.mc.hassium.compat.mods;

import static org.junit.jupiter.api.Assertions.*;

import io.github.aldero.mc.hassium.compat.EgressEncoderBinding;
import io.github.aldero.mc.hassium.protocol.HassiumConnectionRegistry;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundleDelimiterPacket;
import net.minecraft.network.protocol.game.GameProtocols;
import org.junit.jupiter.api.Test;

class NeoForgeEncodedPacketReuseTest {
    static final ProtocolInfo<?> PLAY = GameProtocols.clientbound(RegistryAccess.BUILT_IN);
    static final byte[] BYTES = {0, 1, 2};

    static class Encoder extends ChannelOutboundHandlerAdapter implements EgressEncoderBinding {
        @Override
        public ProtocolInfo<?> hassium$getNativeProtocol() {
            return PLAY;
        }
    }

    /**
     * The Connection sits after the encoder under "packet_handler"; marking it enabled is what
     * lets capture store anything.
     */
    static ChannelHandlerContext context(boolean enabled) {
        EmbeddedChannel channel = new EmbeddedChannel();
        Connection connection = new Connection();
        channel.pipeline().addLast("encoder", new Encoder()).addLast("packet_handler", connection);
        if (enabled) HassiumConnectionRegistry.markEnabled(connection);
        return channel.pipeline().context("encoder");
    }

    static boolean write(ChannelHandlerContext ctx, Packet<?> packet, ProtocolInfo<?> protocol, ByteBuf out) {
        return NeoForgeEncodedPacketReuse.writeCached(ctx, packet, protocol, out);
    }

    /**
     * Capture must leave the buffer's reader index alone, so 3 bytes are still readable
     * afterwards.
     */
    static void capture(ChannelHandlerContext ctx, Packet<?> packet) {
        ByteBuf buffer = Unpooled.wrappedBuffer(BYTES);
        NeoForgeEncodedPacketReuse.capture(ctx, packet, buffer);
        assertEquals(BYTES.length, buffer.readableBytes());
    }

    @Test
    void writesCachedBytesOnceForSamePacketAndProtocol() {
        ChannelHandlerContext ctx = context(true);
        Packet<?> packet = new ClientboundBundleDelimiterPacket();
        ByteBuf out = Unpooled.buffer();
        capture(ctx, packet);
        assertTrue(write(ctx, packet, PLAY, out));
        assertArrayEquals(BYTES, ByteBufUtil.getBytes(out));
        // The first write used up the entry, so an immediate second write finds nothing.
        assertFalse(write(ctx, packet, PLAY, out));
        capture(ctx, packet);
        // A new packet equal in content still misses, so entries are matched by instance.
        assertFalse(write(ctx, new ClientboundBundleDelimiterPacket(), PLAY, out), "other packet, equal by value");
        capture(ctx, packet);
        // A second protocol built by the same call also misses.
        assertFalse(write(ctx, packet, GameProtocols.clientbound(RegistryAccess.BUILT_IN), out), "other protocol");
        // Only the first, successful write added bytes: 3 readable, none from the failed writes.
        assertEquals(BYTES.length, out.readableBytes());
    }

    @Test
    void splitWithoutOriginalDropsEntry() {
        ChannelHandlerContext ctx = context(true);
        Packet<?> packet = new ClientboundBundleDelimiterPacket();
        capture(ctx, packet);
        // The split result still contains the original packet, so the entry survives and the next
        // write hits; at the second split it does not, and the entry is dropped.
        NeoForgeEncodedPacketReuse.discardSplit(ctx, packet, List.of(packet));
        assertTrue(write(ctx, packet, PLAY, Unpooled.buffer()));
        capture(ctx, packet);
        NeoForgeEncodedPacketReuse.discardSplit(ctx, packet, List.of(new ClientboundBundleDelimiterPacket()));
        assertFalse(write(ctx, packet, PLAY, Unpooled.buffer()));
    }

    @Test
    void connectionNotEnabledCachesNothing() {
        ChannelHandlerContext ctx = context(false);
        Packet<?> packet = new ClientboundBundleDelimiterPacket();
        capture(ctx, packet);
        assertFalse(write(ctx, packet, PLAY, Unpooled.buffer()));
    }
}
