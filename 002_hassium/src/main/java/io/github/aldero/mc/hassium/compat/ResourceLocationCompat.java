/*
 * Builds the game's Identifier from a namespace and path, from text, or from a PacketId.
 */
package io.github.aldero.mc.hassium.compat;

import net.minecraft.resources.Identifier;

public final class ResourceLocationCompat {
    private ResourceLocationCompat() {
    }

    public static Identifier create(String namespace, String path) {
        // fromNamespaceAndPath throws on invalid characters, whereas tryCreate returns null.
        return Identifier.fromNamespaceAndPath(namespace, path);
    }

    /** Null when the text is not a valid identifier. */
    public static Identifier tryCreate(String text) {
        return Identifier.tryParse(text);
    }

    public static Identifier vanilla(PacketId id) {
        return create(id.namespace(), id.path());
    }
}
