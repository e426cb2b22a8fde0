// Stand-in for the NeoForge dedicated server: it does the host's part for the mods and no more.
// Run from a server folder, it lists the [[mods]] of each mods/*.jar, builds the @Mod classes of the
// dedicated server with a mod bus, posts RegisterCommandsEvent and ServerStartedEvent on the game
// bus, then runs the console's lines as permission level 4 until "stop" or the end of input.
package net.minecraft.server.dedicated;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforgespi.language.IModInfo;

import org.apache.maven.artifact.versioning.ArtifactVersion;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;

public final class DedicatedServer implements AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final Path gameDir;
    private final List<IModInfo> mods;
    private final List<Class<?>> modClasses;
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<Object> loadedMods = new ArrayList<>();

    public DedicatedServer(Path gameDir, List<IModInfo> mods, List<Class<?>> modClasses) {
        this.gameDir = gameDir;
        this.mods = mods;
        this.modClasses = modClasses;
    }

    public static void main(String[] args) throws Exception {
        Path gameDir = Path.of("").toAbsolutePath();
        List<IModInfo> mods = new ArrayList<>(List.of(
                new ModInfo("minecraft", "Minecraft", "1.21.1"),
                new ModInfo("neoforge", "NeoForge", "21.1.0")));
        List<URL> jars = new ArrayList<>();
        List<String> classNames = new ArrayList<>();
        Path modsDir = gameDir.resolve("mods");
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    jars.add(jar.toUri().toURL());
                    readJar(jar, mods, classNames);
                }
            }
        }
        URLClassLoader loader = new URLClassLoader(jars.toArray(URL[]::new), DedicatedServer.class.getClassLoader());
        // start() picks the @Mod classes among them, as it does for classes handed in directly.
        List<Class<?>> modClasses = new ArrayList<>();
        for (String name : classNames) {
            modClasses.add(Class.forName(name, false, loader));
        }

        try (DedicatedServer server = new DedicatedServer(gameDir, mods, modClasses)) {
            server.start();
            CommandSourceStack console = new CommandSourceStack(4, message -> System.out.println(message.getString()));
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
                if (line.isBlank()) continue;
                try {
                    server.execute(line, console);
                } catch (CommandSyntaxException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    private static void readJar(Path jar, List<IModInfo> mods, List<String> classNames) throws Exception {
        try (JarFile file = new JarFile(jar.toFile())) {
            JarEntry toml = file.getJarEntry("META-INF/neoforge.mods.toml");
            if (toml != null) {
                Config config = new TomlParser().parse(new InputStreamReader(file.getInputStream(toml), StandardCharsets.UTF_8));
                for (Config entry : config.<List<Config>>getOrElse("mods", List.of())) {
                    String modId = entry.get("modId");
                    mods.add(new ModInfo(modId, entry.getOrElse("displayName", modId), entry.getOrElse("version", "1")));
                }
            }
            file.stream()
                    .map(JarEntry::getName)
                    .filter(name -> name.endsWith(".class") && !name.endsWith("module-info.class"))
                    .forEach(name -> classNames.add(name.substring(0, name.length() - ".class".length()).replace('/', '.')));
        }
    }

    /** Builds the mods for the dedicated server, then posts the start events on the game bus. */
    public void start() throws ReflectiveOperationException {
        FMLPaths.loadAbsolutePaths(gameDir);
        ModList.of(mods);
        for (Class<?> type : modClasses) {
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && Arrays.asList(mod.dist()).contains(Dist.DEDICATED_SERVER)) {
                IEventBus modBus = BusBuilder.builder().build();
                loadedMods.add(type.getConstructor(IEventBus.class).newInstance(modBus));
            }
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent());
        LOGGER.info("Serveur demarre avec {} mod(s). Tapez stop pour arreter.", mods.size());
    }

    /** Runs one console line, a leading '/' allowed. */
    public int execute(String line, CommandSourceStack source) throws CommandSyntaxException {
        String command = line.trim();
        return dispatcher.execute(command.startsWith("/") ? command.substring(1) : command, source);
    }

    /**
     * Takes the mods off the game bus, as the end of a real server's JVM would, so that another
     * server started in the same JVM posts its events to its own mods only.
     */
    @Override
    public void close() {
        loadedMods.forEach(NeoForge.EVENT_BUS::unregister);
    }

    public record ModInfo(String getModId, String getDisplayName, ArtifactVersion getVersion) implements IModInfo {
        public ModInfo(String modId, String displayName, String version) {
            this(modId, displayName, new DefaultArtifactVersion(version));
        }
    }
}
