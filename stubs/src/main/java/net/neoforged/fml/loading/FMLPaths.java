// Stand-in for the host (NeoForge): only the members this project calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Relative to the game directory, which is the working directory. */
    public Path get() {
        return Path.of(relative).toAbsolutePath();
    }
}
