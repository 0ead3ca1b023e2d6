// Stand-in for the host (Minecraft): only the members this project calls.
package net.minecraft.server.packs.resources;

/** A listener run on resource reload; only handled as a value here. */
public interface PreparableReloadListener {
}
