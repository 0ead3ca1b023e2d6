package io.github.aldero.mc.hassium.compat;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ShadowChunkMapCompat {
    private ShadowChunkMapCompat() {
    }

    /**
     * A full chunk as it is, the full chunk a proto-chunk wrapper holds, otherwise (a chunk still
     * generating, or null) null.
     */
    public static LevelChunk unwrapLevelChunk(ChunkAccess chunk) {
        if (chunk instanceof LevelChunk full) return full;
        if (chunk instanceof ImposterProtoChunk wrapper) return wrapper.getWrapped();
        return null;
    }
}
