package io.github.aldero.mc.examples;

import com.mojang.brigadier.CommandDispatcher;
import io.github.aldero.mc.backup.ExampleModFabric;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;

import java.nio.file.Path;

/**
 * Does the Fabric loader's and the server's part for Instant Backup, and no more: starts the mod, starts a server
 * whose world folder is the first argument (its server directory is that folder's parent, so archives land in the
 * parent's {@code backups} folder), runs {@code backup} as an operator, prints the reply and stops the server.
 * With {@code -Dinstantbackup.selftest=true} the mod's self-test runs once the server has started.
 */
public final class BackupExample {

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: BackupExample <world folder>");
            return;
        }
        Path world = Path.of(args[0]).toAbsolutePath().normalize();
        new ExampleModFabric().onInitialize();

        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        // The build context carries registries; the backup command reads none.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null, Commands.CommandSelection.DEDICATED);

        MinecraftServer server = new MinecraftServer(world.getParent(), world);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server);

        // Permission level 4: the server console.
        CommandSourceStack operator = new CommandSourceStack(4, reply -> System.out.println(reply.getString()));
        dispatcher.execute("backup", operator);

        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }
}
