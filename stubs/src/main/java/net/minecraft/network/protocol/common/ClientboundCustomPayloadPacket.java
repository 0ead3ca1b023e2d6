// Stand-in for the host (Minecraft, with NeoForge's payload registry): only the members this project calls.
package net.minecraft.network.protocol.common;

import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ClientboundCustomPayloadPacket(CustomPacketPayload payload) implements Packet<ClientCommonPacketListener> {
    public static final PacketType<ClientboundCustomPayloadPacket> TYPE =
            new PacketType<>(Identifier.fromNamespaceAndPath("minecraft", "custom_payload"));
    /** Payload codecs by channel, as the payload registrations hand them in. */
    private static final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload>> CODECS =
            new ConcurrentHashMap<>();

    /** The channel as a string, then the payload's own codec. */
    @SuppressWarnings("unchecked")
    public static final StreamCodec<RegistryFriendlyByteBuf, ClientboundCustomPayloadPacket> STREAM_CODEC = StreamCodec.of(
            (buf, packet) -> {
                Identifier channel = packet.payload.type().id();
                var codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) CODECS.get(channel);
                if (codec == null) throw new EncoderException("Unregistered payload " + channel);
                buf.writeUtf(channel.toString());
                codec.encode(buf, packet.payload);
            },
            buf -> {
                Identifier channel = Identifier.tryParse(buf.readUtf());
                var codec = CODECS.get(channel);
                if (codec == null) throw new DecoderException("Unknown payload " + channel);
                return new ClientboundCustomPayloadPacket(((StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codec).decode(buf));
            });

    public static <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        // A second registration for a channel replaces the first here, where NeoForge rejects a
        // duplicate payload registration.
        CODECS.put(type.id(), codec);
    }

    @Override
    public PacketType<ClientboundCustomPayloadPacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientCommonPacketListener listener) {
        listener.handleCustomPayload(this);
    }
}
