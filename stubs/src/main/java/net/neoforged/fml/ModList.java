// Stand-in for the host (NeoForge): only the members this project calls.
package net.neoforged.fml;

import java.util.Optional;

/** The loaded mods: none here, since no host loads a mod container. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.empty();
    }
}
