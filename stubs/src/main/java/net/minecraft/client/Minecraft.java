// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.client;

import net.minecraft.world.level.Level;

public class Minecraft {
    /** The level the client is in, or null. */
    public Level level;
}
