// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

public record ClientboundBundleDelimiterPacket() implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundBundleDelimiterPacket> TYPE =
            new PacketType<>(Identifier.fromNamespaceAndPath("minecraft", "bundle_delimiter"));

    @Override
    public PacketType<ClientboundBundleDelimiterPacket> type() {
        return TYPE;
    }

    /**
     * Does nothing here; the game's delimiter throws if ever handled.
     */
    @Override
    public void handle(ClientGamePacketListener listener) {
    }
}
