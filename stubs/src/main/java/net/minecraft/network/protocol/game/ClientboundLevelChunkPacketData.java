// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network.protocol.game;

/** A chunk's serialized sections. */
public record ClientboundLevelChunkPacketData() {
}
