// Stand-in for the host (NeoForge): its splitter encodes each packet to measure it. Splitting a packet that is
// too large into parts is not stood in: such a packet is refused.
package net.neoforged.neoforge.network.filters;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.EncoderException;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;

public class GenericPacketSplitter extends MessageToMessageEncoder<Packet<?>> {
    private static final int MAX_PART_SIZE = 1048576;
    private final ProtocolInfo<?> protocolInfo;

    public GenericPacketSplitter(ProtocolInfo<?> protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet<?> packet, List<Object> out) {
        ByteBuf buffer = ctx.alloc().buffer();
        try {
            protocolInfo.codec().encode(buffer, packet);
            if (buffer.readableBytes() > MAX_PART_SIZE) throw new EncoderException("Packet too large to send whole");
            out.add(packet);
        } finally {
            buffer.release();
        }
    }
}
