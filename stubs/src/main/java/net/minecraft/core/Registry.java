// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Entries by key and by network id (the order they were registered in, from 0). */
public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new HashMap<>();
    private final Map<T, Integer> ids = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /**
     * Unlike the game's registries, which refuse new entries once frozen, this stub accepts a
     * registration at any time and only rejects a key or a value that is already present.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entry, T value) {
        if (byKey.containsKey(entry) || ids.containsKey(value)) throw new IllegalStateException("Already registered: " + entry);
        Holder.Reference<T> holder = new Holder.Reference<>(entry, value);
        ids.put(value, byId.size());
        byId.add(holder);
        byKey.put(entry, holder);
        return holder;
    }

    /** -1 for a value that is not registered. */
    public synchronized int getId(T value) {
        return ids.getOrDefault(value, -1);
    }

    public synchronized Optional<Holder.Reference<T>> get(int id) {
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    public synchronized Holder.Reference<T> getOrThrow(ResourceKey<T> entry) {
        Holder.Reference<T> holder = byKey.get(entry);
        if (holder == null) throw new IllegalStateException("Missing key in " + key + ": " + entry);
        return holder;
    }

    public synchronized Optional<T> getOptional(Identifier location) {
        Holder.Reference<T> holder = byKey.get(ResourceKey.create(key, location));
        return holder == null ? Optional.empty() : Optional.of(holder.value());
    }

    public T getValue(Identifier location) {
        return getOptional(location).orElse(null);
    }
}
