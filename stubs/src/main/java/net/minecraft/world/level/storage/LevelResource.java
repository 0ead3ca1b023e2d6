// Stand-in for the host (Minecraft): only what the mods call.
package net.minecraft.world.level.storage;

/** A path inside a world folder; {@link #ROOT} is the world folder itself. */
public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    private LevelResource(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
