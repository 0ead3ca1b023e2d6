// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.level.Level;

public class Minecraft {
    /** The level the client is in, or null. */
    public Level level;
    /** The open screen, or null. */
    public Screen screen;
}
