// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity; none is registered here, so the stand-in fits no block state. */
public final class BlockEntityType<T extends BlockEntity> {
    public boolean isValid(BlockState state) {
        return false;
    }
}
