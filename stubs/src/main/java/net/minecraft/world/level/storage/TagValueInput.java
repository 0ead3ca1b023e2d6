// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level.storage;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;

/** Reads a tag's values. */
public final class TagValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) {
        this.tag = tag;
    }

    /** The reads here cannot fail and decode no registry entries, so reporter and registries go unused. */
    public static TagValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(tag);
    }

    public Optional<String> getString(String key) {
        return tag.getString(key);
    }
}
