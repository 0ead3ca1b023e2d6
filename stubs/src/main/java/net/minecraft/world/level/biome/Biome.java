// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.biome;

/** A biome; the entries live in the BIOME registry of RegistryAccess.BUILT_IN. */
public final class Biome {
}
