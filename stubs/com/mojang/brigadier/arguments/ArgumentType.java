package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Stand-in for Brigadier's ArgumentType: it turns one typed word into a value. */
@FunctionalInterface
public interface ArgumentType<T> {
    T parse(String word) throws CommandSyntaxException;
}
