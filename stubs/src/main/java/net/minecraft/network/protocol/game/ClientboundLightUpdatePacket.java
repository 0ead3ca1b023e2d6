// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network.protocol.game;

public record ClientboundLightUpdatePacket(int x, int z) {
}
