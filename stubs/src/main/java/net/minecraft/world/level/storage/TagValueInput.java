// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Reads a tag's values; the stand-in block entity reads none. */
public final class TagValueInput {
    private TagValueInput() {
    }

    public static TagValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput();
    }
}
