// Stand-in for Brigadier's CommandDispatcher: holds the registered command trees and runs a typed line
// through them word by word.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    /**
     * Each word goes to the first child that the source may use and that accepts it; the command
     * of the last node reached runs.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> children = roots;
        ArgumentBuilder<S, ?> reached = null;
        Map<String, Object> arguments = new HashMap<>();
        for (String word : input.split(" +")) {
            reached = null;
            for (ArgumentBuilder<S, ?> child : children) {
                if (child.getRequirement().test(source) && child.accept(word, arguments)) {
                    reached = child;
                    break;
                }
            }
            if (reached == null) {
                throw new CommandSyntaxException("Commande inconnue ou incorrecte: " + input);
            }
            children = reached.getChildren();
        }
        if (reached.getCommand() == null) {
            throw new CommandSyntaxException("Commande incomplete: " + input);
        }
        return reached.getCommand().run(new CommandContext<>(source, arguments));
    }
}
