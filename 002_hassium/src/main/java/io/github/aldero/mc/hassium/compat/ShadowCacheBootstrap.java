/*
 * Builds a WorldStem for a cache-only local server from the registries the client received over
 * its connection, without reading any data pack files. observe records one dimension type per
 * visited level, keyed by dimension id, and starts over whenever the connection object changes.
 * create runs the assembly inside ShadowAssemblyScope.cacheOnly, layering synced or empty world
 * registries, the reloadable registries and a dimensions registry whose stems are the three
 * built-in ones plus every observed one. Each stem gets a flat generator over the plains biome.
 * The connection field and observedTypes are shared and read or written under the class monitor.
 */
package io.github.aldero.mc.hassium.compat;

import com.mojang.serialization.Lifecycle;

import io.github.aldero.mc.hassium.Constants;
import io.github.aldero.mc.hassium.mixin.shadow.ReloadableServerResourcesFactory;
import io.github.aldero.mc.hassium.platform.Services;
import io.github.aldero.mc.hassium.shadow.server.ShadowAssemblyScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderSet;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistrationInfo;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.data.worldgen.NoiseData;
import net.minecraft.resources.RegistryDataLoader;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.ReloadableServerRegistries;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.server.WorldStem;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.world.Difficulty;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.DataPackConfig;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.dimension.BuiltinDimensionTypes;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldGenSettings;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.storage.LevelDataAndDimensions;
import net.minecraft.world.level.storage.PrimaryLevelData;

/// Builds the local-server state from the registries and levels received over the
/// client's current connection.
public final class ShadowCacheBootstrap {
    /**
     * Last connection seen by observe, compared by reference; null after reset.
     */
    private static Object connection;
    /**
     * Insertion-ordered, so observed stems are added in the order levels were first seen; a
     * repeated key replaces its type but keeps its position.
     */
    private static final Map<ResourceKey<LevelStem>, Holder<DimensionType>> observedTypes = new LinkedHashMap<>();

    private ShadowCacheBootstrap() {
    }

    public static synchronized void reset() {
        connection = null;
        observedTypes.clear();
    }

    /// Records the current level's dimension type; a new connection discards the pairs
    /// recorded for the previous one.
    public static synchronized void observe(Minecraft mc) {
        // Returns without recording anything when no level or connection exists.
        if (mc == null || mc.level == null || mc.getConnection() == null) {
            return;
        }
        // Reference comparison, so even an equal-looking new connection clears the pairs from the
        // old one.
        if (connection != mc.getConnection()) {
            connection = mc.getConnection();
            observedTypes.clear();
        }
        // Visiting the same dimension twice overwrites its entry rather than adding a duplicate.
        observedTypes.put(ResourceKey.create(Registries.LEVEL_STEM,
                ResourceLocationCompat.create(LevelCompat.getDimensionId(mc.level))), mc.level.dimensionTypeRegistration());
    }

    public static WorldStem create(Minecraft mc) {
        return ShadowAssemblyScope.cacheOnly(() -> createWithinScope(mc));
    }

    /**
     * Fails fast because every later step reads the level's registry access and enabled features.
     */
    private static WorldStem createWithinScope(Minecraft mc) {
        if (mc == null || mc.level == null || mc.getConnection() == null) {
            throw new IllegalStateException("Cache shadow requires the logged-in connection's registries");
        }
        // Ensures the current level's dimension is among the observed pairs even if observe was
        // never called for it.
        observe(mc);
        RegistryAccess.Frozen dynamic = cacheRegistries(mc.level.registryAccess(),
                Services.PLATFORM.cacheDataPackRegistryKeys());
        // Only the world layer is replaced here; the dimensions and reloadable layers are replaced
        // further down.
        LayeredRegistryAccess<RegistryLayer> layers = RegistryLayer.createRegistryAccess()
                .replaceFrom(worldLayer(), dynamic);
        Registry<Biome> biomes = RegistryCompat.getBiomeRegistry(dynamic);
        Holder.Reference<Biome> plains = RegistryCompat.getHolderOrThrow(biomes, Biomes.PLAINS);

        // Built-in stems go in first, so an observed key such as the overworld replaces the
        // built-in entry in place instead of adding another.
        Map<ResourceKey<LevelStem>, LevelStem> stems = new LinkedHashMap<>();
        Registry<DimensionType> types = registry(dynamic, Registries.DIMENSION_TYPE);
        add(stems, LevelStem.OVERWORLD, RegistryCompat.getHolderOrThrow(types, BuiltinDimensionTypes.OVERWORLD), plains);
        add(stems, LevelStem.NETHER, RegistryCompat.getHolderOrThrow(types, BuiltinDimensionTypes.NETHER), plains);
        add(stems, LevelStem.END, RegistryCompat.getHolderOrThrow(types, BuiltinDimensionTypes.END), plains);
        // Held while iterating because observe may modify the same map from another thread.
        synchronized (ShadowCacheBootstrap.class) {
            observedTypes.forEach((key, type) -> add(stems, key, type, plains));
        }

        // Baked against an empty frozen stem registry, so the result holds only the stems
        // assembled above.
        WorldDimensions worldDimensions = new WorldDimensions(Map.copyOf(stems));
        WorldDimensions.Complete complete = worldDimensions.bake(new MappedRegistry<>(Registries.LEVEL_STEM,
                Lifecycle.stable()).freeze());
        layers = layers.replaceFrom(RegistryLayer.DIMENSIONS, complete.dimensionsRegistryAccess());
        // Reloadable registries come from the synced access; cacheRegistries deliberately leaves
        // them out of the world layer.
        layers = layers.replaceFrom(RegistryLayer.RELOADABLE, cacheReloadableRegistries(mc.level.registryAccess()));

        // Feature flags are taken from the client level so the shadow sees the same flags as the
        // connected server.
        FeatureFlagSet features = mc.level.enabledFeatures();
        LevelSettings settings = new LevelSettings("HassiumCache", GameType.CREATIVE,
                new LevelSettings.DifficultySettings(Difficulty.NORMAL, false, false), true,
                new WorldDataConfiguration(DataPackConfig.DEFAULT, features));
        PrimaryLevelData worldData = new PrimaryLevelData(settings, complete.specialWorldProperty(),
                complete.lifecycle());
        worldData.setInitialized(true);
        // The reload result wraps the layers and their composite access; both lists are passed
        // empty.
        ReloadableServerResources resources = ReloadableServerResourcesFactory.hassium$create(new ReloadableServerRegistries.LoadResult(layers,
                layers.compositeAccess()), features, Commands.CommandSelection.DEDICATED, List.of(), LevelBasedPermissionSet.OWNER,
                List.of());

        Constants.LOG.info("[SHADOW-CACHE] assembly=connection registries={} dimensions={} worldgen=false datapackReload=false",
                dynamic.registries().count(), stems.keySet());
        // WorldOptions with seed 0 and neither structures nor a bonus chest.
        WorldGenSettings gen = new WorldGenSettings(new WorldOptions(0L, false, false),
                new WorldDimensions(complete.dimensions()));
        // An empty server-data resource manager, so nothing is loaded from pack files.
        return new WorldStem(new MultiPackResourceManager(PackType.SERVER_DATA, List.of()), resources, layers,
                new LevelDataAndDimensions.WorldDataAndGenSettings(worldData, gen));
    }

    static RegistryAccess.Frozen cacheRegistries(RegistryAccess synced) {
        return cacheRegistries(synced, List.of());
    }

    /**
     * Order matters because later puts win: world registries absent from the static layer start
     * empty, declared keys are added only if still absent, noise is replaced by the vanilla set,
     * and synced entries overwrite all of these. For example, a world registry the server never
     * synced stays empty, while synced noise parameters replace the vanilla ones. Static and
     * reloadable keys and the stem registry are never included.
     */
    static RegistryAccess.Frozen cacheRegistries(RegistryAccess synced, Iterable<ResourceKey<? extends Registry<?>>> declaredKeys) {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();
        // Keys already present in a fresh layered access count as static and are excluded from
        // this layer.
        RegistryAccess.Frozen staticAccess = RegistryLayer.createRegistryAccess().compositeAccess();
        Set<? extends ResourceKey<? extends Registry<?>>> staticKeys = staticAccess.registries()
                .map(RegistryAccess.RegistryEntry::key).collect(Collectors.toSet());
        // Reloadable registries are left out here; cacheReloadableRegistries supplies them in their own layer.
        Set<ResourceKey<? extends Registry<?>>> reloadableKeys = reloadableKeys().stream().collect(Collectors.toSet());

        for (var data : worldRegistryData()) {
            if (!staticKeys.contains(data.key())) {
                registries.put(data.key(), emptyRegistry(data.key()));
            }
        }
        // Registries the platform declares for data packs but the connection did not sync are present as empty ones.
        for (ResourceKey<? extends Registry<?>> key : declaredKeys) {
            if (!staticKeys.contains(key) && !reloadableKeys.contains(key)
                    && !key.equals(Registries.LEVEL_STEM)) {
                registries.putIfAbsent(key, emptyRegistry(key));
            }
        }
        // Noise parameters come from the vanilla bootstrap unless the connection synced its own.
        registries.put(Registries.NOISE, vanillaNoises());
        synced.registries()
                .filter(entry -> !staticKeys.contains(entry.key()) && !reloadableKeys.contains(entry.key())
                        && !entry.key().equals(Registries.LEVEL_STEM))
                .forEach(entry -> registries.put(entry.key(), entry.value()));
        // The map is frozen into a read-only access.
        return new RegistryAccess.ImmutableRegistryAccess(registries).freeze();
    }

    /**
     * Every reloadable key is present, empty unless the connection synced it; synced registries
     * that are not reloadable are ignored.
     */
    static RegistryAccess.Frozen cacheReloadableRegistries(RegistryAccess synced) {
        Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();
        reloadableKeys().forEach(key -> registries.put(key, emptyRegistry(key)));
        synced.registries().filter(entry -> registries.containsKey(entry.key()))
                .forEach(entry -> registries.put(entry.key(), entry.value()));
        return new RegistryAccess.ImmutableRegistryAccess(registries).freeze();
    }

    static RegistryLayer worldLayer() {
        return RegistryLayer.WORLD;
    }

    private static List<RegistryDataLoader.RegistryData<?>> worldRegistryData() {
        return RegistryDataLoader.WORLD_REGISTRIES;
    }

    /**
     * Returned as an immutable list.
     */
    static List<ResourceKey<? extends Registry<?>>> reloadableKeys() {
        var keys = new ArrayList<ResourceKey<? extends Registry<?>>>();
        RegistryDataLoader.RELOADABLE_REGISTRIES.forEach(data -> keys.add(data.key()));
        return List.copyOf(keys);
    }

    /**
     * Fills a new noise registry by running the vanilla noise bootstrap and then freezes it.
     */
    private static Registry<?> vanillaNoises() {
        MappedRegistry<NormalNoise> noise =
                new MappedRegistry<>(Registries.NOISE, Lifecycle.stable());
        NoiseData.bootstrap(new NoiseBootstrapContext(noise));
        return noise.freeze();
    }

    /**
     * Supports registration only; listing or looking up another registry throws, so the bootstrap
     * fails loudly if it ever needs more than its own registry.
     */
    @SuppressWarnings("unchecked")
    private record NoiseBootstrapContext(MappedRegistry<NormalNoise> registry)
            implements BootstrapContext<NormalNoise> {
        @Override
        public Holder.Reference<NormalNoise> register(
                ResourceKey<NormalNoise> key,
                NormalNoise value) {
            return registry.register(key, value, RegistrationInfo.BUILT_IN);
        }

        public <T> Stream<Holder.Reference<T>> listContextElements(ResourceKey<? extends Registry<? extends T>> key) {
            throw new IllegalStateException("Vanilla noise bootstrap unexpectedly listed " + key);
        }

        public <T> HolderGetter<T> lookup(ResourceKey<? extends Registry<? extends T>> key) {
            throw new IllegalStateException("Vanilla noise bootstrap unexpectedly requested " + key);
        }
    }

    /**
     * The raw cast lets one helper build an empty frozen registry for a key of any element type.
     */
    private static Registry<?> emptyRegistry(ResourceKey<? extends Registry<?>> key) {
        return new MappedRegistry<>((ResourceKey) key, Lifecycle.stable()).freeze();
    }

    private static <T> Registry<T> registry(RegistryAccess access, ResourceKey<? extends Registry<T>> key) {
        return access.lookupOrThrow(key);
    }

    private static void add(Map<ResourceKey<LevelStem>, LevelStem> stems, ResourceKey<LevelStem> key,
                            Holder<DimensionType> type, Holder<Biome> biome) {
        stems.put(key, cacheStem(type, biome));
    }

    /**
     * The direct holder set is empty and the list is empty; only the given type and biome vary
     * between stems.
     */
    static LevelStem cacheStem(Holder<DimensionType> type, Holder<Biome> biome) {
        FlatLevelGeneratorSettings flat = new FlatLevelGeneratorSettings(
                Optional.of(HolderSet.direct(new Holder[0])), biome, List.of());
        return new LevelStem(type, new FlatLevelSource(flat));
    }
}
