package io.github.aldero.mc.hassium.compat;

import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;

/**
 * Decides which reload listeners run inside the Shadow; currently every listener is kept.
 */
public final class ShadowReloadListenersCompat {
    private ShadowReloadListenersCompat() {
    }

    public static List<PreparableReloadListener> filterForShadow(List<PreparableReloadListener> original) {
        // Null or empty input yields an empty immutable list.
        if (original == null || original.isEmpty()) {
            return List.of();
        }
        // An immutable copy, so later changes to the caller's list do not reach it. List.copyOf
        // also rejects null elements.
        return List.copyOf(original);
    }
}
