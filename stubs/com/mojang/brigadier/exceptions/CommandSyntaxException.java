// Stand-in for Brigadier's CommandSyntaxException: a typed line that the command tree does not take.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
