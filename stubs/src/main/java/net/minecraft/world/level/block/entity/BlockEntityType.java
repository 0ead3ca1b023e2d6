// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity and the block states it may sit in. */
public final class BlockEntityType<T extends BlockEntity> {
    private final Set<BlockState> validStates;

    public BlockEntityType(Set<BlockState> validStates) {
        this.validStates = Set.copyOf(validStates);
    }

    public boolean isValid(BlockState state) {
        return validStates.contains(state);
    }
}
