// Stand-in for the host (Minecraft): only what the mods call.
package net.minecraft.commands;

/** The registries commands are built against; nothing here reads them. */
public interface CommandBuildContext {
}
