// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.world.level.storage.TagValueInput;

public class BlockEntity {
    /** The stand-in block entity has no data to load. */
    public final void loadWithComponents(TagValueInput input) {
    }
}
