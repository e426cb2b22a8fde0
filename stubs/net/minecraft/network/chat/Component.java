// Stand-in for Minecraft's chat Component: a plain text message.
package net.minecraft.network.chat;

@FunctionalInterface
public interface Component {
    String getString();

    static Component literal(String text) {
        return () -> text;
    }
}
