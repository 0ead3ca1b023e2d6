// Stand-in for the host (NeoForge): only the members this project calls.
package net.neoforged.fml;

public class ModContainer {
    /** No mod container is loaded here (see ModList), so no extension is kept. */
    public <T> void registerExtensionPoint(Class<T> point, T extension) {
    }
}
