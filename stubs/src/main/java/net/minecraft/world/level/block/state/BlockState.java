// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.block.state;

/** A block state; states are told apart by identity. */
public final class BlockState {
}
