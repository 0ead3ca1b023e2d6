// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public interface ProtocolInfo<T extends PacketListener> {
    ConnectionProtocol id();

    PacketFlow flow();

    /** Writes a packet as its id varint followed by its body, and reads it back. */
    StreamCodec<ByteBuf, Packet<?>> codec();
}
