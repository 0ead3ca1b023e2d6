// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.server.level;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<ChunkPos, LevelChunk> chunks = new ConcurrentHashMap<>();
    private volatile LevelData.RespawnData respawnData = new LevelData.RespawnData(new BlockPos(0, 0, 0));

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public LevelData.RespawnData getRespawnData() {
        return respawnData;
    }

    /**
     * The loaded chunk, or null when none is loaded and load is false; with load true a missing chunk is
     * created empty. Every chunk held here is full, so any status is met.
     */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        ChunkPos pos = new ChunkPos(x, z);
        return load ? chunks.computeIfAbsent(pos, p -> new LevelChunk(this, p)) : chunks.get(pos);
    }
}
