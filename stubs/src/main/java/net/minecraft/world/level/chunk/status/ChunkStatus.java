// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.chunk.status;

/** Only the last status exists here: every chunk a level holds in this stand-in is full. */
public final class ChunkStatus {
    public static final ChunkStatus FULL = new ChunkStatus();

    private ChunkStatus() {
    }
}
