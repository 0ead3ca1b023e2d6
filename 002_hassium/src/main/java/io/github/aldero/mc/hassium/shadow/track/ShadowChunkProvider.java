package io.github.aldero.mc.hassium.shadow.track;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public interface ShadowChunkProvider {
    /**
     * The future completes with the chunk; reason records why the chunk was requested.
     */
    CompletableFuture<LevelChunk> acquire(String dimension, ChunkPos chunkPos, AcquireReason reason);

    /**
     * Whether an acquire for the given chunk is still in flight.
     */
    boolean hasInFlight(String dimension, ChunkPos chunkPos);

    enum AcquireReason {
        TRACKING,
        RETRY,
        RELIGHT
    }
}
