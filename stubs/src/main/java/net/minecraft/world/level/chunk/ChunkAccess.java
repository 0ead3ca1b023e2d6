// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    private final ChunkPos pos;

    protected ChunkAccess(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    /** The stand-in saves no chunks. */
    public void markUnsaved() {
    }
}
