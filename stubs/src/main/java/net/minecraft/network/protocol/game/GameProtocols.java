// Stand-in for the host (Minecraft): the clientbound PLAY protocol, reduced to the packets this project sends.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.List;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;

public final class GameProtocols {
    /** Packet ids are the indexes in this list. */
    private static final List<PacketType<?>> CLIENTBOUND_IDS =
            List.of(ClientboundBundleDelimiterPacket.TYPE, ClientboundCustomPayloadPacket.TYPE);

    public static ProtocolInfo<ClientGamePacketListener> clientbound(RegistryAccess registryAccess) {
        StreamCodec<ByteBuf, Packet<?>> codec = StreamCodec.of((buf, packet) -> {
            // Only two packet types are encoded here, with ids 0 and 1; any other packet throws,
            // whereas the real play protocol covers every game packet and gives a custom payload a
            // different id.
            int id = CLIENTBOUND_IDS.indexOf(packet.type());
            if (id < 0) throw new EncoderException("Packet not in protocol: " + packet.type().id());
            RegistryFriendlyByteBuf out = new RegistryFriendlyByteBuf(buf, registryAccess);
            out.writeVarInt(id);
            if (packet instanceof ClientboundCustomPayloadPacket payload) ClientboundCustomPayloadPacket.STREAM_CODEC.encode(out, payload);
        }, buf -> {
            RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(buf, registryAccess);
            int id = in.readVarInt();
            if (id == 0) return new ClientboundBundleDelimiterPacket();
            if (id == 1) return ClientboundCustomPayloadPacket.STREAM_CODEC.decode(in);
            throw new DecoderException("Unknown packet id " + id);
        });
        return new ProtocolInfo<>() {
            @Override
            public ConnectionProtocol id() {
                return ConnectionProtocol.PLAY;
            }

            @Override
            public PacketFlow flow() {
                return PacketFlow.CLIENTBOUND;
            }

            @Override
            public StreamCodec<ByteBuf, Packet<?>> codec() {
                return codec;
            }
        };
    }

    private GameProtocols() {
    }
}
