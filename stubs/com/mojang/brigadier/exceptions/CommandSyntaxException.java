package com.mojang.brigadier.exceptions;

/** Stand-in for Brigadier's CommandSyntaxException: a line that can't be run, and why. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
