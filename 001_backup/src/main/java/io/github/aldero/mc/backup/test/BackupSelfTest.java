package io.github.aldero.mc.backup.test;

import io.github.aldero.mc.backup.ExampleMod;
import net.minecraft.world.level.storage.LevelResource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Makes one backup through the mod and checks that the new archive holds the world's files. */
public final class BackupSelfTest {

    private BackupSelfTest() {
    }

    /** Logs PASS or FAIL and returns whether it passed; never throws. */
    public static boolean run(Path backupPath) {
        try {
            Path archive = backupPath.resolve(ExampleMod.mod().backup().getFileName());
            Path world = ExampleMod.mod().getServer().getWorldPath(LevelResource.ROOT);
            String mismatch = check(archive, world, backupPath);
            System.out.println("[Instant Backup] self-test " + (mismatch == null ? "PASS: " + archive : "FAIL: " + mismatch));
            return mismatch == null;
        } catch (Exception e) {
            System.out.println("[Instant Backup] self-test FAIL: " + e);
            return false;
        }
    }

    /** The first world file but session.lock that the archive lacks or holds with other bytes, or null if none. */
    static String check(Path archive, Path world, Path backupPath) throws IOException {
        Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                entries.put(entry.getName(), zip.readAllBytes());
            }
        }
        Path root = world.toAbsolutePath().normalize();
        Path backups = backupPath.toAbsolutePath().normalize();
        try (Stream<Path> files = Files.walk(root)) {
            Iterator<Path> it = files.filter(p -> Files.isRegularFile(p) && !p.startsWith(backups)
                    && !p.equals(root.resolve("session.lock"))).iterator();
            while (it.hasNext()) {
                Path file = it.next();
                String name = root.relativize(file).toString().replace('\\', '/');
                if (!Arrays.equals(Files.readAllBytes(file), entries.get(name))) {
                    return name + " differs in or is missing from " + archive.getFileName();
                }
            }
        }
        return null;
    }
}
