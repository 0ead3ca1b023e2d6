// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    PacketType<? extends Packet<T>> type();

    void handle(T listener);

    default boolean isTerminal() {
        return false;
    }
}
