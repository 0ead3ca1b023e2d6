// Stand-in for the host (Minecraft): only what the mods call.
package net.minecraft.server;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Supplier;

public class MinecraftServer {
    private final Path serverDirectory;
    private final Path worldFolder;
    private final ServerTickRateManager tickRateManager = new ServerTickRateManager();

    private final PlayerList playerList = new PlayerList();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The main loop's thread: the one that constructed the server, or the one that last ran its tasks. */
    private volatile Thread serverThread = Thread.currentThread();

    public MinecraftServer(Path serverDirectory, Path worldFolder) {
        this.serverDirectory = serverDirectory;
        this.worldFolder = worldFolder;
    }

    public Path getServerDirectory() {
        return serverDirectory;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldFolder.resolve(resource.getId()).normalize();
    }

    public ServerTickRateManager tickRateManager() {
        return tickRateManager;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Runs on the main loop: at once when called there, otherwise at its next runAllTasks. */
    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        if (isSameThread()) return CompletableFuture.completedFuture(task.get());
        CompletableFuture<V> result = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    public void runAllTasks() {
        serverThread = Thread.currentThread();
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }
}
