// Stand-in for Brigadier (not served by any registry): a small working replacement.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;

/** Registers literal commands and dispatches a command string to the one it names. */
public class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> literals = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        literals.put(command.getLiteral(), command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        int space = input.indexOf(' ');
        LiteralArgumentBuilder<S> node = literals.get(space < 0 ? input : input.substring(0, space));
        // As in Brigadier, a command the source may not use is unknown to it.
        if (node == null || !node.getRequirement().test(source) || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown command: " + input);
        }
        if (space >= 0) {
            throw new CommandSyntaxException("Incorrect argument for command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source));
    }
}
