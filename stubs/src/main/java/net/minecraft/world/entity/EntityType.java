// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.world.entity;

/** A kind of entity; the instances are registered in BuiltInRegistries.ENTITY_TYPE. */
public final class EntityType<T extends Entity> {
}
