// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.storage.LevelData;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    /**
     * Always the origin here, with nothing to change it; the real level reports the world's stored
     * spawn.
     */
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

    /** Null: the stand-in level loads no chunks. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        return null;
    }
}
