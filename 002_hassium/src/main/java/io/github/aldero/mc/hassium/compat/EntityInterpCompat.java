/*
 * Keeps a hook for adaptive entity interpolation steps that does nothing here.
 */
package io.github.aldero.mc.hassium.compat;

import net.minecraft.world.entity.Entity;

public final class EntityInterpCompat {

    private EntityInterpCompat() {}

    // No-op on this version.
    public static void applyAdaptiveSteps(Entity entity, int steps) {}
}
