// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network.protocol;

import net.minecraft.resources.Identifier;

public record PacketType<T extends Packet<?>>(Identifier id) {
}
