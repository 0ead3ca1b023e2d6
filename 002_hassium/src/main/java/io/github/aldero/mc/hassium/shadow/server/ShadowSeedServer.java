package io.github.aldero.mc.hassium.shadow.server;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** The shadow server type. Building and starting one belongs to the larger program. */
public class ShadowSeedServer extends MinecraftServer {
    public ShadowSeedServer(Path serverDirectory, Path worldFolder) {
        super(serverDirectory, worldFolder);
    }

    /** Runs the action on this server's main loop and waits for its result; inline when already there. */
    public <T> T runOnMainLoopAndWait(Supplier<T> action) {
        return isSameThread() ? action.get() : submit(action).join();
    }
}
