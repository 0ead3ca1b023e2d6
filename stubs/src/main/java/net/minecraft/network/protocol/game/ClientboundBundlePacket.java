// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketType;
import net.minecraft.resources.Identifier;

/** Never encoded itself: the connection sends it as a delimiter, its packets, a delimiter. */
public record ClientboundBundlePacket(List<Packet<? super ClientGamePacketListener>> subPackets)
        implements Packet<ClientGamePacketListener> {
    public static final PacketType<ClientboundBundlePacket> TYPE =
            new PacketType<>(Identifier.fromNamespaceAndPath("minecraft", "bundle"));

    public ClientboundBundlePacket {
        subPackets = List.copyOf(subPackets);
    }

    @Override
    public PacketType<ClientboundBundlePacket> type() {
        return TYPE;
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        subPackets.forEach(packet -> packet.handle(listener));
    }
}
