// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.DecoderException;

import java.util.List;

public class PacketDecoder<T extends PacketListener> extends ByteToMessageDecoder {
    private final ProtocolInfo<T> protocolInfo;

    public PacketDecoder(ProtocolInfo<T> protocolInfo) {
        this.protocolInfo = protocolInfo;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (!in.isReadable()) return;
        // Unlike Minecraft's decoder, this stub does not switch protocol handling after a terminal
        // packet.
        out.add(protocolInfo.codec().decode(in));
        if (in.isReadable()) throw new DecoderException("Packet was larger than expected, " + in.readableBytes() + " bytes extra");
    }
}
