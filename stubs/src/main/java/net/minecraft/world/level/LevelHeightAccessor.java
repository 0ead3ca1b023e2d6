// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.level;

/** A vertical range of blocks; sections are 16 blocks high. */
public interface LevelHeightAccessor {
    int getHeight();

    int getMinY();

    default int getMinSectionY() {
        return getMinY() >> 4;
    }

    default int getMaxSectionY() {
        return (getMinY() + getHeight() - 1) >> 4;
    }
}
