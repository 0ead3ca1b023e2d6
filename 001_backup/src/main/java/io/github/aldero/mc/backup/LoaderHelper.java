package io.github.aldero.mc.backup;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandSourceStack;

/** What the core needs from the mod loader it runs on. */
public interface LoaderHelper {

    void registerCommand(CommandDispatcher<CommandSourceStack> dispatcher);
}
