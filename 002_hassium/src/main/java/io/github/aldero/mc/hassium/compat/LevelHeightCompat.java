/*
 * Converts level height bounds so that section and block maximums are exclusive.
 */
package io.github.aldero.mc.hassium.compat;

import net.minecraft.world.level.LevelHeightAccessor;

public final class LevelHeightCompat {

    private LevelHeightCompat() {}

    public static int getMinSection(LevelHeightAccessor accessor) {
        return accessor.getMinSectionY();
    }

    public static int getMaxSectionExclusive(LevelHeightAccessor accessor) {
        // Adds 1 to the inclusive maximum section, e.g. 19 becomes 20.
        return accessor.getMaxSectionY() + 1;
    }

    public static int getMinBlockY(LevelHeightAccessor accessor) {
        return accessor.getMinY();
    }

    public static int getMaxBlockYExclusive(LevelHeightAccessor accessor) {
        // Multiplies the exclusive section bound by 16, e.g. 20 gives block Y 320.
        return getMaxSectionExclusive(accessor) << 4;
    }
}
