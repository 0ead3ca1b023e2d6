/*
 * Caches, per Netty channel, the encoded bytes of one clientbound play-phase packet so that a
 * later encode of that same packet object under the same protocol can copy them instead. capture
 * fills the single slot, and discardSplit empties it when the output list no longer holds the
 * original packet. writeCached consumes the slot once and reports whether it wrote the bytes.
 */
package io.github.aldero.mc.hassium.compat.mods;

import io.github.aldero.mc.hassium.compat.EgressEncoderBinding;
import io.github.aldero.mc.hassium.protocol.HassiumConnectionRegistry;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.AttributeKey;

import java.util.List;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public final class NeoForgeEncodedPacketReuse {
    /**
     * One slot per channel, so each capture replaces whatever entry was there before.
     */
    private static final AttributeKey<Cached> CACHE = AttributeKey.valueOf("hassium:neoforge_preencoded_v3");

    private record Cached(Packet<?> packet, ProtocolInfo<?> protocol, byte[] bytes) {
    }

    public static void capture(final ChannelHandlerContext ctx, final Packet<?> packet, final ByteBuf buffer) {
        final Connection connection = ctx.pipeline().get(Connection.class);
        final Object encoder = ctx.pipeline().get("encoder");
        if (connection == null
                || !HassiumConnectionRegistry.isEnabled(connection)
                || !(encoder instanceof EgressEncoderBinding binding)) {
            return;
        }
        final ProtocolInfo<?> protocol = binding.hassium$getNativeProtocol();
        if (protocol.flow() != PacketFlow.CLIENTBOUND || protocol.id() != ConnectionProtocol.PLAY) {
            return;
        }
        final int readable = buffer.readableBytes();
        // Buffers over 8 MiB (8,388,608 bytes) are not copied, and the slot is cleared so that an
        // earlier entry cannot be matched to this packet.
        if (readable > 8 * 1024 * 1024) {
            ctx.channel().attr(CACHE).set(null);
            return;
        }
        byte[] bytes = new byte[readable];
        // The absolute getBytes copies without moving the reader index, which leaves the buffer
        // intact for the caller.
        buffer.getBytes(buffer.readerIndex(), bytes);
        ctx.channel().attr(CACHE).set(new Cached(packet, protocol, bytes));
    }

    public static void discardSplit(final ChannelHandlerContext ctx, final Packet<?> packet, final List<Object> output) {
        boolean original = output.stream().anyMatch(value -> value == packet);
        if (!original) {
            ctx.channel().attr(CACHE).set(null);
        }
    }

    public static boolean writeCached(final ChannelHandlerContext ctx, final Packet<?> packet,
            final ProtocolInfo<?> protocol, final ByteBuf output) {
        // getAndSet empties the slot even on a miss, so a cached copy is used at most once and a
        // stale one never survives the next encode.
        Cached cached = ctx.channel().attr(CACHE).getAndSet(null);
        if (cached == null || cached.packet != packet || cached.protocol != protocol) {
            return false;
        }
        output.writeBytes(cached.bytes);
        return true;
    }

    private NeoForgeEncodedPacketReuse() {
    }
}
