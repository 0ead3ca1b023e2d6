/*
 * Adapts block entity loading and type checks to the NBT and registry APIs used here. loadFromTag
 * feeds a tag through TagValueInput, and canPromote decides whether a tag may become a block
 * entity for a given block state.
 */
package io.github.aldero.mc.hassium.compat;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.TagValueInput;

public final class BlockEntityCompat {

    private BlockEntityCompat() {}

    public static void loadFromTag(BlockEntity be, CompoundTag tag, HolderLookup.Provider registries) {
        // The DISCARDING reporter means problems found while reading the tag are not reported.
        be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));
    }

    /**
     * A missing id reads as an empty string and gives false; an id that does not parse or names no
     * registered type also gives false.
     */
    public static boolean canPromote(CompoundTag tag, BlockState state) {
        if (tag == null || state == null) return false;
        String id = getString(tag, "id");
        // The id "DUMMY" is accepted for any non-null tag and state without a registry lookup.
        if ("DUMMY".equals(id)) return true;
        if (id.isEmpty()) return false;
        Identifier location = ResourceLocationCompat.tryCreate(id);
        return location != null
            && BuiltInRegistries.BLOCK_ENTITY_TYPE.getOptional(location)
                .map(type -> type.isValid(state))
                .orElse(false);
    }

    /**
     * Maps an absent key to an empty string so callers need no Optional handling.
     */
    private static String getString(CompoundTag tag, String key) {
        return tag.getString(key).orElse("");
    }
}
