// Stand-in for Minecraft's CommandSourceStack: who runs a command, with its permission level and
// where the answers go (the console prints them; a test may collect them).
package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class CommandSourceStack {
    private final int permissionLevel;
    private final Consumer<Component> output;

    public CommandSourceStack(int permissionLevel, Consumer<Component> output) {
        this.permissionLevel = permissionLevel;
        this.output = output;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** With no other player on the stand-in server, there is nobody to broadcast to. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        output.accept(message.get());
    }

    public void sendFailure(Component message) {
        output.accept(message);
    }
}
