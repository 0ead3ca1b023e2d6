/*
 * Adapts access to chunk and light packet fields through plain static accessors. Chunk
 * coordinates, chunk data and light data come from the combined chunk-with-light packet, and
 * coordinates come from the light update packet. Masks and per-section light arrays are read from
 * the light data, and emptyLightData builds a light payload with nothing in it.
 */
package io.github.aldero.mc.hassium.compat;

import java.util.BitSet;
import java.util.List;

import net.minecraft.network.protocol.game.ClientboundLevelChunkPacketData;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLightUpdatePacketData;

public final class ChunkLightPacketCompat {

    private ChunkLightPacketCompat() {}

    public static int chunkX(ClientboundLevelChunkWithLightPacket packet) {
        return packet.x();
    }

    public static int chunkZ(ClientboundLevelChunkWithLightPacket packet) {
        return packet.z();
    }

    public static ClientboundLevelChunkPacketData chunkData(ClientboundLevelChunkWithLightPacket packet) {
        return packet.chunkData();
    }

    public static ClientboundLightUpdatePacketData lightData(ClientboundLevelChunkWithLightPacket packet) {
        return packet.lightData();
    }

    public static int lightX(ClientboundLightUpdatePacket packet) {
        return packet.x();
    }

    public static int lightZ(ClientboundLightUpdatePacket packet) {
        return packet.z();
    }

    /**
     * The four mask accessors return the packet's BitSets as they are.
     */
    public static BitSet skyYMask(ClientboundLightUpdatePacketData data) {
        return data.skyYMask();
    }

    public static BitSet blockYMask(ClientboundLightUpdatePacketData data) {
        return data.blockYMask();
    }

    public static BitSet emptySkyYMask(ClientboundLightUpdatePacketData data) {
        return data.emptySkyYMask();
    }

    public static BitSet emptyBlockYMask(ClientboundLightUpdatePacketData data) {
        return data.emptyBlockYMask();
    }

    /**
     * Each list entry is one section's light array, read by the same accessor pattern for sky and
     * block light.
     */
    public static List<byte[]> skyUpdates(ClientboundLightUpdatePacketData data) {
        return data.skyUpdates();
    }

    public static List<byte[]> blockUpdates(ClientboundLightUpdatePacketData data) {
        return data.blockUpdates();
    }

    /**
     * Builds light data with no set mask bits and empty update lists; the chunk coordinates do not
     * affect the result.
     */
    public static ClientboundLightUpdatePacketData emptyLightData(int chunkX, int chunkZ) {
        BitSet empty = new BitSet();
        // One empty BitSet serves as all four masks.
        return new ClientboundLightUpdatePacketData(empty, empty, empty, empty, List.of(), List.of());
    }
}
