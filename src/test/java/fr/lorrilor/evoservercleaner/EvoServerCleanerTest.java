package fr.lorrilor.evoservercleaner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.dedicated.DedicatedServer;
import net.neoforged.neoforgespi.language.IModInfo;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EvoServerCleanerTest {
    /**
     * JUnit gives each test an empty folder, so reports, caches and backups never carry over from
     * one test to the next.
     */
    @TempDir
    Path dir;

    private DedicatedServer server;
    /**
     * Holds the text of each reply. run clears it first, so it keeps only the last command's
     * output.
     */
    private final List<String> messages = new ArrayList<>();

    /**
     * Every test starts a server, so server is set here. Closing it takes the mod off the static
     * game bus, so the next test's events reach only its own mod instance.
     */
    @AfterEach
    void stopServer() {
        server.close();
    }

    /** (Re)starts the server on dir with this mod and the given ones, written "id" or "id@version". */
    private void start(String... mods) throws Exception {
        // The old instance must leave the game bus before the new one is built, or both would
        // answer the same RegisterCommandsEvent and ServerStartedEvent.
        if (server != null) server.close();
        // The cleaner itself is always in the mod list, so start("alpha") gives an installed count
        // of 2.
        List<IModInfo> list = new ArrayList<>(List.of(new DedicatedServer.ModInfo("evoservercleaner", "EvoServerCleaner", "1.0.0")));
        for (String mod : mods) {
            String[] parts = mod.split("@");
            list.add(new DedicatedServer.ModInfo(parts[0], parts[0], parts.length > 1 ? parts[1] : "1.0"));
        }
        // Only EvoServerCleaner is a real class; the other mods exist only as entries in the mod
        // list.
        server = new DedicatedServer(dir, list, List.of(EvoServerCleaner.class));
        server.start();
    }

    private int run(String line) throws CommandSyntaxException {
        messages.clear();
        // Runs at permission level 4 and returns the command's result; these tests expect 1 on
        // success and 0 on refusal. A line that no node takes throws CommandSyntaxException.
        return server.execute(line, new CommandSourceStack(4, message -> messages.add(message.getString())));
    }

    private void write(String... paths) throws IOException {
        for (String path : paths) {
            Files.createDirectories(dir.resolve(path).getParent());
            Files.writeString(dir.resolve(path), "x=1");
        }
    }

    private JsonObject report() throws IOException {
        return JsonParser.parseString(Files.readString(dir.resolve("EvoServerCleaner/report.json"))).getAsJsonObject();
    }

    private List<String> orphans() throws IOException {
        List<String> result = new ArrayList<>();
        for (JsonElement orphan : report().getAsJsonArray("orphans")) {
            JsonObject o = orphan.getAsJsonObject();
            // Turns each orphan into "CONFIDENCE path", for example "HIGH config/gamma.toml",
            // keeping the report's order.
            result.add(o.get("confidence").getAsString() + " " + o.get("path").getAsString());
        }
        return result;
    }

    /** alpha, beta and gamma load with their files, then the server restarts with alpha only. */
    private void startAfterRemovingBetaAndGamma() throws Exception {
        // These files exist while alpha, beta and gamma are loaded. The tests expect HIGH for
        // beta's and gamma's files, LOW for oldmod.toml and nothing for strayfolder/a.txt.
        write("config/alpha-common.toml", "config/beta-server.toml", "scripts/extra/beta.zs", "config/gamma.toml", "config/oldmod.toml", "strayfolder/a.txt");
        start("alpha", "beta", "gamma");
        // Written after the first start's scan, so nothing but its name ties it to beta; the tests
        // expect MEDIUM for it.
        write("config/beta-extra.toml");
        start("alpha");
    }

    private Path onlyBackup() throws IOException {
        try (Stream<Path> backups = Files.list(dir.resolve("EvoServerCleaner/backups"))) {
            List<Path> all = backups.toList();
            // Also checks that exactly one backup folder was made.
            assertEquals(1, all.size());
            return all.get(0);
        }
    }

    @Test
    void loadingRegistersTheCommandOnTheGameBus() throws Exception {
        start();
        // The leading slash is stripped by server.execute.
        assertEquals(1, run("/evoclean status"));
        assertTrue(messages.get(0).startsWith("§a[EvoServerCleaner] actif"), messages.toString());
    }

    @Test
    void serverStartScansAndWritesReportsAndCache() throws Exception {
        write("config/alpha-common.toml", "config/backups/old-settings.toml");
        start("alpha");
        String orphans = orphans().toString();
        // A file under a backups folder inside config must not be reported as an orphan.
        assertFalse(orphans.contains("old-settings"), orphans);
        for (String file : List.of("report.json", "report.html", "report.txt", "cache/mods-snapshot.json")) {
            assertTrue(Files.isRegularFile(dir.resolve("EvoServerCleaner").resolve(file)), file);
        }
        assertTrue(Files.readString(dir.resolve("EvoServerCleaner/cache/association-index.json")).contains("config/alpha-common.toml"));
        assertEquals(2, report().get("installedModCount").getAsInt());
    }

    @Test
    void scanCommandScansAgain() throws Exception {
        start();
        // Written after the start scan, so only the scan command can find it; it is the single
        // orphan counted, with no high-confidence ones.
        write("config/later.toml");
        assertEquals(1, run("evoclean scan"));
        assertEquals(List.of(
                "§a[EvoServerCleaner] Scan termine. §f1 mods reels charges, §a1 nouveau(x), §c0 supprime(s), §e0 mis a jour.",
                "§7Orphelins: §e1 §7| haute confiance: §c0",
                "§7Rapports: " + dir.resolve("EvoServerCleaner/report.txt") + " | " + dir.resolve("EvoServerCleaner/report.html")
        ), messages);
    }

    @Test
    void reportCommandShowsTheLastReportOrScansWhenThereIsNone() throws Exception {
        // A folder in place of report.json makes the start scan fail, which is only logged.
        Files.createDirectories(dir.resolve("EvoServerCleaner/report.json"));
        start();
        // Removing the folder leaves no report at all, so the first report command has to scan.
        Files.delete(dir.resolve("EvoServerCleaner/report.json"));
        assertEquals(1, run("evoclean report"));
        assertTrue(messages.get(0).startsWith("§a[EvoServerCleaner] Scan termine."), messages.toString());

        assertEquals(1, run("evoclean report"));
        assertEquals("§6[EvoServerCleaner] Dernier rapport", messages.get(0));
        // The fifth line of the last-report reply gives the JSON path.
        assertEquals("§7JSON: " + dir.resolve("EvoServerCleaner/report.json"), messages.get(4));
    }

    @Test
    void statusCommandCountsLoadedRemovedAndCleanable() throws Exception {
        startAfterRemovingBetaAndGamma();
        assertEquals(1, run("evoclean status"));
        // Two loaded mods (the cleaner and alpha), two removed (beta and gamma), and three
        // cleanable, one for each HIGH orphan.
        assertEquals(List.of("§a[EvoServerCleaner] actif §7- §f2 mods reels charges; §c2 mod(s) supprime(s); §e3 element(s) nettoyable(s) en securite."), messages);
    }

    @Test
    void removedModsCommandListsTheModsGoneSinceTheLastStart() throws Exception {
        start("beta");
        assertEquals(1, run("evoclean removedmods"));
        // Before any earlier start has been recorded, no removed mod can be reported.
        assertEquals(List.of("§a[EvoServerCleaner] Aucun mod supprime depuis le dernier demarrage enregistre."), messages);

        startAfterRemovingBetaAndGamma();
        assertEquals(1, run("evoclean removedmods"));
        // The file counts match the HIGH orphans: beta has two and gamma has one.
        assertEquals(List.of(
                "§6[EvoServerCleaner] Mods supprimes depuis le dernier demarrage:",
                "§c- beta §7(beta 1.0) §f: §e2 fichier(s) haute confiance",
                "§c- gamma §7(gamma 1.0) §f: §e1 fichier(s) haute confiance"
        ), messages);
    }

    @Test
    void cleanMovesOnlyHighOrphansToABackupAndPrunesEmptiedFolders() throws Exception {
        startAfterRemovingBetaAndGamma();
        assertEquals(1, run("evoclean clean"));
        Path backup = onlyBackup();
        // The backup folder's name is chosen by the mod, so it is read from disk rather than
        // predicted.
        assertTrue(messages.get(0).endsWith("§f3 element(s) deplace(s) vers §eEvoServerCleaner/backups/" + backup.getFileName()), messages.toString());
        for (String path : List.of("config/beta-server.toml", "scripts/extra/beta.zs", "config/gamma.toml")) {
            assertTrue(Files.isRegularFile(backup.resolve(path)), path);
            assertFalse(Files.exists(dir.resolve(path)), path);
        }
        // Moving beta.zs empties scripts/extra, which is expected to go while scripts stays.
        assertFalse(Files.exists(dir.resolve("scripts/extra")));
        assertTrue(Files.isDirectory(dir.resolve("scripts")));
        // The report is rewritten after the clean, and only the MEDIUM and LOW orphans remain.
        assertEquals(List.of("MEDIUM config/beta-extra.toml", "LOW config/oldmod.toml"), orphans());
    }

    @Test
    void cleanOfOneModMovesOnlyItsFilesAndRefusesWhenItHasNone() throws Exception {
        startAfterRemovingBetaAndGamma();
        assertEquals(0, run("evoclean clean nosuchmod"));
        assertEquals(List.of("§e[EvoServerCleaner] Aucun fichier haute confiance trouve pour le mod 'nosuchmod'. Rien n'a ete deplace."), messages);
        // A refused clean must not even create the backups folder.
        assertFalse(Files.exists(dir.resolve("EvoServerCleaner/backups")));

        // "Gamma" still selects gamma, so the name is expected to match regardless of case.
        assertEquals(1, run("evoclean clean Gamma"));
        assertTrue(Files.isRegularFile(onlyBackup().resolve("config/gamma.toml")));
        assertTrue(Files.isRegularFile(dir.resolve("config/beta-server.toml")));
        // Beta's file is untouched and stays first, still HIGH.
        assertEquals("HIGH config/beta-server.toml", orphans().get(0));
    }

    @Test
    void highOnlyForRecordedFilesOfUnloadedModsMediumForPreviousNamesLowOnlyInConfig() throws Exception {
        startAfterRemovingBetaAndGamma();
        // Expected order: by confidence, then by path within a level.
        assertEquals(List.of(
                "HIGH config/beta-server.toml",
                "HIGH config/gamma.toml",
                "HIGH scripts/extra/beta.zs",
                "MEDIUM config/beta-extra.toml",
                "LOW config/oldmod.toml"
        ), orphans());
    }

    @Test
    void updatedVersionsAndRemovalsKeepTheFirstSnapshotOfTheSession() throws Exception {
        start("alpha@1.0", "beta");
        // The second start drops beta and moves alpha from 1.0 to 2.0.
        start("alpha@2.0");
        // The scan rewrites the report. The expected values still compare against the session's
        // first snapshot, so beta stays removed and alpha stays updated from 1.0.
        run("evoclean scan");
        JsonObject report = report();
        assertEquals("[{\"modId\":\"alpha\",\"displayName\":\"alpha\",\"previousVersion\":\"1.0\",\"currentVersion\":\"2.0\"}]", report.get("updatedMods").toString());
        assertEquals(1, report.get("removedModCount").getAsInt());
    }

    @Test
    void sourceBelowPermissionLevelFourCannotRunEvoclean() throws Exception {
        start();
        // Level 2 fails the permission check, so no node accepts "evoclean". Execution then throws
        // before any reply is sent.
        CommandSourceStack player = new CommandSourceStack(2, message -> messages.add(message.getString()));
        assertThrows(CommandSyntaxException.class, () -> server.execute("evoclean status", player));
        assertTrue(messages.isEmpty());
    }
}
