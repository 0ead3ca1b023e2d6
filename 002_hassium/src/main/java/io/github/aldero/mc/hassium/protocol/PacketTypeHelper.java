package io.github.aldero.mc.hassium.protocol;

import io.github.aldero.mc.hassium.compat.PacketId;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;

public final class PacketTypeHelper {
    private PacketTypeHelper() {
    }

    /** A custom payload is keyed by its channel, as it stands on the wire; any other packet by its type. */
    public static PacketId getPacketType(Packet<?> packet) {
        Identifier id = packet instanceof ClientboundCustomPayloadPacket custom ? custom.payload().type().id() : packet.type().id();
        return new PacketId(id.getNamespace(), id.getPath());
    }
}
