package io.github.aldero.mc.backup;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Iterator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Loader-neutral core: tracks the running server and archives its world folder. */
public final class ExampleMod {

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS");
    private static ExampleMod instance;

    private final LoaderHelper loaderHelper;
    private MinecraftServer server;
    private Path backupPath;

    private ExampleMod(LoaderHelper loaderHelper) {
        this.loaderHelper = loaderHelper;
    }

    public static void initializeForServer(LoaderHelper loaderHelper) {
        instance = new ExampleMod(loaderHelper);
    }

    public static ExampleMod mod() {
        if (instance == null) {
            throw new IllegalStateException("Instant Backup is not initialized");
        }
        return instance;
    }

    public LoaderHelper getLoaderHelper() {
        return loaderHelper;
    }

    public synchronized void onServerStarting(MinecraftServer server) {
        this.server = server;
        this.backupPath = server.getServerDirectory().resolve("backups").toAbsolutePath().normalize();
    }

    public synchronized void onServerStopping() {
        server = null;
    }

    /** The running server, or null when none runs. */
    public synchronized MinecraftServer getServer() {
        return server;
    }

    /** The server directory's {@code backups} folder; null before the first server starts. */
    public synchronized Path getBackupPath() {
        return backupPath;
    }

    /**
     * Zips the running server's world folder into a new timestamped archive under {@link #getBackupPath()}.
     * On failure nothing is left behind.
     *
     * @throws IllegalStateException when no server runs
     */
    public synchronized Path backup() throws IOException {
        if (server == null) {
            throw new IllegalStateException("no server running");
        }
        Path world = server.getWorldPath(LevelResource.ROOT).toAbsolutePath().normalize();
        if (!Files.isDirectory(world)) {
            throw new NoSuchFileException(world.toString(), null, "world folder not found");
        }
        boolean madeFolder = Files.notExists(backupPath);
        Path archive = null;
        try {
            Files.createDirectories(backupPath);
            String name = world.getFileName() + "_" + STAMP.format(LocalDateTime.now()) + ".zip";
            archive = Files.createFile(backupPath.resolve(name));
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(archive));
                 Stream<Path> files = Files.walk(world)) {
                // Skips the backups folder should it lie inside the world folder, and the session.lock that
                // the running server holds locked.
                Iterator<Path> it = files.filter(p -> Files.isRegularFile(p) && !p.startsWith(backupPath)
                        && !p.equals(world.resolve("session.lock"))).iterator();
                while (it.hasNext()) {
                    Path file = it.next();
                    zip.putNextEntry(new ZipEntry(world.relativize(file).toString().replace('\\', '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
            return archive;
        } catch (IOException | UncheckedIOException e) {
            if (archive != null) {
                Files.deleteIfExists(archive);
            }
            if (madeFolder) {
                Files.deleteIfExists(backupPath);
            }
            throw e instanceof UncheckedIOException u ? u.getCause() : (IOException) e;
        }
    }
}
