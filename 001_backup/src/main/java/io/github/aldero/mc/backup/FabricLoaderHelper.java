/*
 * Registers the backup command and turns the result of ExampleMod's backup into a chat reply for
 * whoever ran it.
 */
package io.github.aldero.mc.backup;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import java.io.IOException;
import java.nio.file.Path;

public class FabricLoaderHelper implements LoaderHelper {

    @Override
    public void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher) {
        // /backup：仅限管理员（权限等级 2）
        dispatcher.register(Commands.literal("backup")
                .requires(source -> source.hasPermission(2))
                .executes(context -> {
                    CommandSourceStack source = context.getSource();
                    try {
                        Path archive = ExampleMod.mod().backup();
                        source.sendSuccess(() -> Component.literal("Backup created: " + archive.getFileName()), true);
                        return Command.SINGLE_SUCCESS;
                    } catch (IllegalStateException e) {
                        // Raised by backup when no server runs, or by mod() before initialization;
                        // the message is shown as it is.
                        source.sendFailure(Component.literal("Backup failed: " + e.getMessage()));
                    } catch (IOException e) {
                        // The exception's toString is shown, so the reply carries its class name
                        // as well as its message.
                        source.sendFailure(Component.literal("Backup failed: I/O error: " + e));
                    }
                    // Failure returns 0 against SINGLE_SUCCESS, which is 1, so a caller of the
                    // dispatcher can tell the two outcomes apart.
                    return 0;
                }));
    }
}
