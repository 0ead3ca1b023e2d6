/*
 * Wraps a Minecraft ProtocolInfo behind a small interface that gives its connection protocol,
 * packet flow and packet encoding. bound() builds the Modern record, the only implementation here,
 * which forwards each call straight to the wrapped info and its codec.
 */
package io.github.aldero.mc.hassium.compat;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

public interface EgressProtocol {
    ConnectionProtocol id();

    PacketFlow flow();

    void encode(ByteBuf output, Packet<?> packet);

    static EgressProtocol bound(ProtocolInfo<?> info) {
        return new Modern(info);
    }

    /**
     * Returns the packet's own isTerminal result unchanged.
     */
    static boolean terminal(Packet<?> packet) {
        return packet.isTerminal();
    }

    record Modern(ProtocolInfo<?> info) implements EgressProtocol {
        @Override
        public ConnectionProtocol id() {
            return info.id();
        }

        @Override
        public PacketFlow flow() {
            return info.flow();
        }

        @Override
        public void encode(ByteBuf output, Packet<?> packet) {
            info.codec().encode(output, packet);
        }
    }
}
