// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.core;

public interface HolderLookup {
    /** Access to registries; nothing here calls a member of it directly. */
    interface Provider {
    }
}
