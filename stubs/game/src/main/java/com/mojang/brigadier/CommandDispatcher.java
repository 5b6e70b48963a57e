// Plain stand-in for the host (Brigadier), written from what the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.*;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.*;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Appends the builder and returns nothing, whereas Brigadier builds a node, merges it with a
     * same-named literal and returns it.
     */
    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    /** Parses the words of the line against the tree (a literal before an argument) and runs the last node. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> choices = roots;
        ArgumentBuilder<S, ?> node = null;
        for (String word : input.trim().split(" +")) {
            ArgumentBuilder<S, ?> next = null;
            for (ArgumentBuilder<S, ?> child : choices) {
                if (child instanceof LiteralArgumentBuilder<?> literal && literal.getLiteral().equals(word)
                        && child.getRequirement().test(source)) {
                    next = child;
                    break;
                }
            }
            if (next == null) {
                for (ArgumentBuilder<S, ?> child : choices) {
                    // Takes the first permitted argument child, whereas Brigadier tries each and
                    // keeps the best parse.
                    if (child instanceof RequiredArgumentBuilder<?, ?> argument && child.getRequirement().test(source)) {
                        arguments.put(argument.getName(), argument.getType().parse(word));
                        next = child;
                        break;
                    }
                }
            }
            if (next == null) throw unknown(input);
            node = next;
            choices = next.getArguments();
        }
        if (node == null || node.getCommand() == null) throw unknown(input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    private static CommandSyntaxException unknown(String input) {
        return new CommandSyntaxException("Unknown or incomplete command: " + input);
    }
}
