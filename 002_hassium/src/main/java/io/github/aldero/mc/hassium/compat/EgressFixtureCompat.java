/*
 * Builds a pig entity in a given level by looking up the "minecraft:pig" entity type in the
 * registry.
 */
package io.github.aldero.mc.hassium.compat;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.level.Level;

public final class EgressFixtureCompat {

    public static Pig pig(Level level) {
        // The registry value is cast to EntityType<Pig> unchecked.
        return new Pig((EntityType<Pig>) BuiltInRegistries.ENTITY_TYPE.getValue(
            ResourceLocationCompat.create("minecraft", "pig")), level);
    }

    private EgressFixtureCompat() {}
}
