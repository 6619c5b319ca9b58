package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for Brigadier's literal and argument builders. A builder is also the node of the tree it builds: a
 * literal word, or a typed argument when it has a type.
 */
public final class ArgumentBuilder<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<ArgumentBuilder<S>> children = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    public ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    public ArgumentBuilder<S> then(ArgumentBuilder<S> child) {
        children.add(child);
        return this;
    }

    public ArgumentBuilder<S> requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return this;
    }

    public ArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public Command<S> getCommand() {
        return command;
    }

    /**
     * The child that takes this word, its parsed value put under its name. A child whose
     * requirement the source fails is not there for it.
     */
    public ArgumentBuilder<S> child(String word, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        for (ArgumentBuilder<S> child : children) {
            if (!child.requirement.test(source))
                continue;
            if (child.type != null) {
                arguments.put(child.name, child.type.parse(word));
                return child;
            }
            if (child.name.equals(word))
                return child;
        }
        throw new CommandSyntaxException("Unknown or incomplete command at '" + word + "'");
    }
}
