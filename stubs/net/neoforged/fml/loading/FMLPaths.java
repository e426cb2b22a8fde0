// Stand-in for NeoForge's FMLPaths: the server folder, set by the loader at start.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    GAMEDIR;

    private Path path;

    public static void loadAbsolutePaths(Path gameDir) {
        GAMEDIR.path = gameDir.toAbsolutePath();
    }

    public Path get() {
        return path;
    }
}
