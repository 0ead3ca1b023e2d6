// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.network.protocol.game;

public record ClientboundLevelChunkWithLightPacket(int x, int z, ClientboundLevelChunkPacketData chunkData,
        ClientboundLightUpdatePacketData lightData) {
}
