// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.storage.TagValueInput;

public class BlockEntity {
    public final void loadWithComponents(TagValueInput input) {
        loadAdditional(input);
    }

    /** Subclasses read their own data here. */
    protected void loadAdditional(TagValueInput input) {
    }
}
