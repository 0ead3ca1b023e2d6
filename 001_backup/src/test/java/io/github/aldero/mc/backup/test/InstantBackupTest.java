/*
 * Runs the mod through Fabric's event invokers as the loader and server would: onInitialize and
 * command registration once for the class, then per test a server on a temporary directory whose
 * world folder holds level.dat, a region file and session.lock. Tests fire server starting and
 * stopping, execute the backup command on the shared dispatcher while collecting replies, and
 * check archive contents, reply texts, the self-test log and that failed backups leave no backups
 * folder.
 */
package io.github.aldero.mc.backup.test;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import io.github.aldero.mc.backup.ExampleMod;
import io.github.aldero.mc.backup.ExampleModFabric;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/** Drives the mod as the Fabric loader and the server do: onInitialize once, then server lifecycle events. */
class InstantBackupTest {
    static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();
    /**
     * Each test starts with an empty list, since JUnit makes a new instance per test method;
     * replies are kept in the order sent.
     */
    final List<String> replies = new ArrayList<>();
    @TempDir
    Path dir;

    @BeforeAll
    static void initialize() {
        new ExampleModFabric().onInitialize();
        // Firing the registration event by hand with a null registry context puts whatever command
        // listeners onInitialize added into DISPATCHER.
        CommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, null, Commands.CommandSelection.DEDICATED);
    }

    @AfterEach
    void stop() {
        // Runs after every test, including ones that already stopped, so no server carries over
        // into the next test.
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(null);
    }

    MinecraftServer start() throws Exception {
        Path world = dir.resolve("world");
        Files.createDirectories(world.resolve("region"));
        Files.writeString(world.resolve("level.dat"), "level");
        Files.writeString(world.resolve("region/r.0.0.mca"), "chunks");
        // session.lock gets content so the archive check can show that it is left out.
        Files.writeString(world.resolve("session.lock"), "locked by the server");
        MinecraftServer server = new MinecraftServer(dir, world);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        return server;
    }

    int backup(int permissionLevel) throws CommandSyntaxException {
        // Brigadier throws CommandSyntaxException when the permission requirement hides the
        // command; otherwise the command's own result, 1 or 0, comes back.
        return DISPATCHER.execute("backup", new CommandSourceStack(permissionLevel, c -> replies.add(c.getString())));
    }

    @Test
    void startHooksServerAndRegistersOperatorCommand() throws Exception {
        MinecraftServer server = start();
        assertSame(server, ExampleMod.mod().getServer());
        assertEquals(dir.resolve("backups"), ExampleMod.mod().getBackupPath());
        // Level 0 fails the level 2 requirement, so the command is unknown to this source.
        assertThrows(CommandSyntaxException.class, () -> backup(0));
        stop();
        assertNull(ExampleMod.mod().getServer());
    }

    @Test
    void commandArchivesWorldAndRepliesWithName() throws Exception {
        start();
        assertEquals(1, backup(2));
        Path archive;
        // This test made exactly one archive, so the first listed entry is it.
        try (var files = Files.list(dir.resolve("backups"))) {
            archive = files.findFirst().orElseThrow();
        }
        assertEquals(List.of("Backup created: " + archive.getFileName()), replies);
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            assertEquals("chunks", new String(zip.getInputStream(zip.getEntry("region/r.0.0.mca")).readAllBytes()));
            assertNotNull(zip.getEntry("level.dat"));
            assertNull(zip.getEntry("session.lock"));
        }
    }

    @Test
    void selfTestOnStartedLogsPass() throws Exception {
        MinecraftServer server = start();
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        // Stdout and the property are restored in finally, so later tests neither lose their
        // output nor see the property.
        System.setProperty("instantbackup.selftest", "true");
        try {
            ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);
        } finally {
            System.setOut(out);
            System.clearProperty("instantbackup.selftest");
        }
        assertTrue(log.toString().contains("self-test PASS"), log::toString);
    }

    @Test
    void commandFailsAndChangesNothingWithoutServerOrWorld() throws Exception {
        start();
        stop();
        assertEquals(0, backup(4));
        // A world path that does not exist makes backup throw NoSuchFileException, which the
        // command reports as an I/O error.
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(new MinecraftServer(dir, dir.resolve("gone")));
        assertEquals(0, backup(4));
        assertEquals("Backup failed: no server running", replies.get(0));
        assertTrue(replies.get(1).startsWith("Backup failed: I/O error"), replies.get(1));
        // Both failures happen before backup creates the backups folder, so it never appears.
        assertFalse(Files.exists(dir.resolve("backups")));
    }

    @Test
    void selfTestFailsOnArchiveThatDoesNotMatch() throws Exception {
        MinecraftServer server = start();
        Path archive = ExampleMod.mod().backup();
        Path world = server.getWorldPath(LevelResource.ROOT);
        assertNull(BackupSelfTest.check(archive, world, archive.getParent()));
        Files.writeString(world.resolve("level.dat"), "changed");
        // Changing level.dat after archiving makes check report it as differing.
        assertNotNull(BackupSelfTest.check(archive, world, archive.getParent()));
        // run resolves the archive name under a folder it was not written to, so reading it fails
        // and run returns false.
        assertFalse(BackupSelfTest.run(dir.resolve("elsewhere")));
    }
}
