/*
 * Adapts chunk persistence calls: serializable chunk data is always reported as in use, and chunks
 * are marked unsaved directly.
 */
package io.github.aldero.mc.hassium.compat;

import net.minecraft.world.level.chunk.LevelChunk;

public final class ChunkDataCompat {

    private ChunkDataCompat() {}

    public static boolean usesSerializableChunkData() {
        return true;
    }

    public static void markUnsaved(LevelChunk chunk) {
        chunk.markUnsaved();
    }
}
