/*
 * Adapts level lookups: dimension ids as strings, the respawn position and chunk access.
 */
package io.github.aldero.mc.hassium.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

public final class LevelCompat {

    private LevelCompat() {}

    public static String keyId(ResourceKey<?> key) {
        return key.identifier().toString();
    }

    public static String getDimensionId(Level level) {
        // A null level gives a null id instead of an exception.
        return level == null ? null : keyId(level.dimension());
    }

    public static BlockPos spawnPos(ServerLevel level) {
        return level.getRespawnData().pos();
    }

    /**
     * Passing false asks for a full chunk only if it is already loaded, without loading or
     * generating it; the result is then unwrapped to a LevelChunk.
     */
    public static LevelChunk loadedFullChunk(ServerLevel level, int x, int z) {
        return ShadowChunkMapCompat.unwrapLevelChunk(level.getChunk(x, z, ChunkStatus.FULL, false));
    }
}
