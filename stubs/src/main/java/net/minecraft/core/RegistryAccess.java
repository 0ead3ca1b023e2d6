// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;

public final class RegistryAccess implements HolderLookup.Provider {
    /** The one set of registries in this stand-in: the built-in ones plus biomes (PLAINS). */
    public static final RegistryAccess BUILT_IN = new RegistryAccess(
            List.of(BuiltInRegistries.ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE, biomes()));

    private final Map<ResourceKey<?>, Registry<?>> registries = new HashMap<>();

    private RegistryAccess(List<Registry<?>> registries) {
        for (Registry<?> registry : registries) this.registries.put(registry.key(), registry);
    }

    /**
     * Only plains is registered here, unlike Minecraft, whose biome registry holds every biome
     * loaded from data packs.
     */
    private static Registry<Biome> biomes() {
        Registry<Biome> biomes = new Registry<>(Registries.BIOME);
        biomes.register(Biomes.PLAINS, new Biome());
        return biomes;
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        Registry<?> registry = registries.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry: " + key);
        return (Registry<T>) registry;
    }
}
