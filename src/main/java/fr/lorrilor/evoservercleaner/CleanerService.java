/*
 * Scans a NeoForge server's game directory for config and data entries whose mod is no longer
 * loaded, reports them, and can move the high-confidence ones into a timestamped backup folder.
 * scan() reads the loaded mod list and compares it with a snapshot saved by an earlier run to find
 * new, removed and updated mods. It then walks a fixed set of roots plus any unreserved top-level
 * folders, and files each entry under the first rule that applies: a direct name match to a loaded
 * mod, an owner remembered in the persisted path index, a name heuristic, a config-area location,
 * or shared. After that it saves the index and the snapshot and writes JSON, HTML and text
 * reports. The backup methods move HIGH orphans, prune empty folders and then call scan() again;
 * all public mutating methods synchronize on the instance, which owns previousSessionMods and the
 * cache files.
 */
package fr.lorrilor.evoservercleaner;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

public final class CleanerService {

    /**
     * HTML escaping is off, so characters such as <, > and ' in paths and reasons appear as-is in
     * report.json; the HTML report escapes values itself through escape().
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Backup folder names use the system time zone at one-second resolution, so two backups
     * started within the same second share one folder.
     */
    private static final DateTimeFormatter BACKUP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss").withZone(ZoneId.systemDefault());

    /**
     * Dropped from the installed list, so these ids never count as new, removed or updated mods
     * and never win a name match.
     */
    private static final Set<String> INTERNAL_MOD_IDS = Set.of("minecraft", "neoforge", "java");

    /**
     * Checked only against directory names in the top-level sweep of collectCandidateEntries, so
     * the file names listed here have no effect there. Roots such as config are still walked
     * through STANDARD_SCAN_ROOTS; listing them here only keeps the folder itself from also
     * becoming a single top-level entry.
     */
    private static final Set<String> RESERVED_TOP_LEVEL = Set.of(
            "mods",
            "libraries",
            "logs",
            "world",
            "crash-reports",
            "versions",
            "cache",
            ".cache",
            "eula.txt",
            "server.properties",
            "server-icon.png",
            "usercache.json",
            "whitelist.json",
            "ops.json",
            "banned-ips.json",
            "banned-players.json",
            "permissions.json",
            "usernamecache.json",
            "launch.sh",
            "start.sh",
            "run.sh",
            "run.bat",
            "start.bat",
            "unix_args.txt",
            "win_args.txt",
            "config",
            "defaultconfigs",
            "kubejs",
            "crafttweaker",
            "scripts",
            "resourcepacks",
            "shaderpacks",
            "datapacks",
            "EvoServerCleaner"
    );

    /**
     * Each root is resolved against gameDir and walked to depth 4 when scanning, and the same
     * roots are pruned of empty folders after a backup. Entries may contain a slash, as
     * world/serverconfig does.
     */
    private static final List<String> STANDARD_SCAN_ROOTS = List.of(
            "config",
            "defaultconfigs",
            "kubejs",
            "crafttweaker",
            "scripts",
            "resourcepacks",
            "shaderpacks",
            "datapacks",
            "journeymap",
            "xaeroworldmap",
            "XaeroWaypoints",
            "xaerominimap",
            "ftbquests",
            "modernfix",
            "emi",
            "jei",
            "rei",
            "blueMap",
            "bluemap",
            "spark",
            "world/serverconfig"
    );

    /**
     * Names too common to identify a mod: meaningfulTokens drops them, and inferHeuristicOwner
     * rejects a file-name candidate equal to one of them.
     */
    private static final Set<String> GENERIC_TOKENS = Set.of(
            "config", "common", "server", "client", "toml", "json", "json5", "yaml", "yml", "properties",
            "cfg", "data", "default", "defaults", "settings", "world", "pack", "resourcepack", "datapack",
            "neoforge", "forge", "minecraft", "fabric", "api", "lib", "library", "core", "commonconfig"
    );

    /**
     * normalizeRelative compares paths with startsWith after toAbsolutePath().normalize(), so
     * report paths come out relative only when gameDir is itself absolute and normalized.
     */
    private final Path gameDir;
    private final Path workDir;
    private final Path cacheDir;
    private final Path reportJson;
    private final Path reportHtml;
    private final Path reportTxt;
    private final Path associationIndexPath;
    private final Path modSnapshotPath;

    /**
     * volatile because getLastReport is not synchronized and must still see the report that the
     * latest scan() stored.
     */
    private volatile ScanReport lastReport;
    /**
     * Loaded from the snapshot file on the first scan and then kept for the life of this object.
     * scan() rewrites the file each time, but new, removed and updated mods are always measured
     * against the list from the start of this session, not against the previous scan.
     */
    private List<ScanReport.InstalledMod> previousSessionMods;

    /**
     * Only derives paths; no directory or file is touched until scan() runs.
     */
    public CleanerService(Path gameDir) {
        this.gameDir = gameDir;
        this.workDir = gameDir.resolve("EvoServerCleaner");
        this.cacheDir = workDir.resolve("cache");
        this.reportJson = workDir.resolve("report.json");
        this.reportHtml = workDir.resolve("report.html");
        this.reportTxt = workDir.resolve("report.txt");
        this.associationIndexPath = cacheDir.resolve("association-index.json");
        this.modSnapshotPath = cacheDir.resolve("mods-snapshot.json");
    }

    public synchronized ScanReport scan() throws IOException {
        // The report writers and both cache files need these folders; createDirectories does
        // nothing when they already exist.
        Files.createDirectories(workDir);
        Files.createDirectories(cacheDir);

        List<ScanReport.InstalledMod> installedMods = getInstalledMods();
        // With no snapshot file, this yields an empty list, so on a first run every loaded mod
        // counts as new and none as removed.
        if (previousSessionMods == null) {
            previousSessionMods = loadModSnapshot();
        }
        List<ScanReport.InstalledMod> previousMods = previousSessionMods;

        // On a duplicate mod id the merge function keeps the first record, and LinkedHashMap keeps
        // the list order.
        Map<String, ScanReport.InstalledMod> installedById = installedMods.stream()
                .collect(Collectors.toMap(ScanReport.InstalledMod::modId, m -> m, (a, b) -> a, LinkedHashMap::new));
        Map<String, ScanReport.InstalledMod> previousById = previousMods.stream()
                .collect(Collectors.toMap(ScanReport.InstalledMod::modId, m -> m, (a, b) -> a, LinkedHashMap::new));

        List<ScanReport.InstalledMod> newMods = installedMods.stream()
                .filter(m -> !previousById.containsKey(m.modId()))
                .toList();

        List<ScanReport.RemovedMod> removedMods = previousMods.stream()
                .filter(m -> !installedById.containsKey(m.modId()))
                .map(m -> new ScanReport.RemovedMod(m.modId(), m.displayName(), m.version()))
                .toList();

        // Versions are compared as strings, so any textual change counts as an update, including a
        // change to or from "unknown".
        List<ScanReport.UpdatedMod> updatedMods = installedMods.stream()
                .filter(m -> previousById.containsKey(m.modId()))
                .filter(m -> !Objects.equals(m.version(), previousById.get(m.modId()).version()))
                .map(m -> new ScanReport.UpdatedMod(
                        m.modId(),
                        m.displayName(),
                        previousById.get(m.modId()).version(),
                        m.version()
                ))
                .toList();

        // Used only to choose the wording of a HIGH orphan's reason, not to decide whether the
        // entry is an orphan.
        Set<String> removedIds = removedMods.stream().map(ScanReport.RemovedMod::modId).collect(Collectors.toSet());

        AssociationIndex index = loadAssociationIndex();
        Set<Path> entries = collectCandidateEntries();

        List<ScanReport.ScannedEntry> scanned = new ArrayList<>();
        List<ScanReport.OrphanEntry> orphans = new ArrayList<>();

        // The checks run in a fixed order and the first one that fires decides the entry, so a
        // match to a loaded mod always outranks what the index remembers.
        for (Path entry : entries) {
            String relative = normalizeRelative(entry);
            String fileName = entry.getFileName() == null ? relative : entry.getFileName().toString();

            // Each entry that matches a loaded mod is recorded in the index under that mod, so a
            // later scan can still name its owner after the mod is gone.
            Match currentMatch = findBestInstalledMatch(relative, fileName, installedMods);
            if (currentMatch != null) {
                scanned.add(new ScanReport.ScannedEntry(relative, typeOf(entry), currentMatch.modId(), currentMatch.reason()));
                index.record(currentMatch.modId(), relative);
                continue;
            }

            // A remembered owner counts only when it is not loaded now; when the owner is loaded
            // but the name no longer matches it, the entry falls through to the heuristic. Only
            // this branch produces HIGH confidence, the sole level the backup methods act on.
            String historicalOwner = index.findHistoricalOwner(relative);
            if (historicalOwner != null && !installedById.containsKey(historicalOwner)) {
                String reason = removedIds.contains(historicalOwner)
                        ? "Fichier memorise pour ce mod et mod supprime depuis le dernier demarrage."
                        : "Fichier memorise pour ce mod lors d'un ancien scan, mais le mod n'est plus charge.";
                orphans.add(new ScanReport.OrphanEntry(relative, typeOf(entry), ScanReport.Confidence.HIGH, historicalOwner, reason));
                continue;
            }

            // For LOW results the suspected id is a file-name token, not a real mod id, so the
            // containsKey check only compares it against ids of loaded mods.
            Heuristic heuristic = inferHeuristicOwner(relative, installedMods, previousMods);
            if (heuristic != null && !installedById.containsKey(heuristic.suspectedModId())) {
                orphans.add(new ScanReport.OrphanEntry(
                        relative,
                        typeOf(entry),
                        heuristic.confidence(),
                        heuristic.suspectedModId(),
                        heuristic.reason()
                ));
                continue;
            }

            // Only config-area files with known extensions, or shallow folders there, become LOW
            // orphans with no suspected mod.
            if (isSuspiciousConfigEntry(entry, relative)) {
                orphans.add(new ScanReport.OrphanEntry(
                        relative,
                        typeOf(entry),
                        ScanReport.Confidence.LOW,
                        null,
                        "Aucune correspondance fiable avec un mod actuellement charge. Verification manuelle recommandee."
                ));
                continue;
            }

            scanned.add(new ScanReport.ScannedEntry(relative, typeOf(entry), null, "Fichier partage ou non attribuable de facon fiable."));
        }

        // Saved after the loop so it includes this scan's records. The shown code only adds paths,
        // never removes them, so a path stays remembered across later scans.
        saveAssociationIndex(index);
        // Overwrites the file for the next session; previousSessionMods is left as it is.
        saveModSnapshot(installedMods);

        // Orphans are sorted by the declared order of Confidence, then by path; scanned entries
        // are sorted by path.
        orphans.sort(Comparator
                .comparing((ScanReport.OrphanEntry o) -> o.confidence().ordinal())
                .thenComparing(ScanReport.OrphanEntry::path));
        scanned.sort(Comparator.comparing(ScanReport.ScannedEntry::path));

        ScanReport report = new ScanReport(
                Instant.now(),
                installedMods,
                newMods,
                removedMods,
                updatedMods,
                scanned,
                orphans
        );

        // If a report write throws, lastReport keeps the older report, although the index and the
        // snapshot are already saved.
        writeJsonReport(report);
        writeHtmlReport(report);
        writeTextReport(report);
        lastReport = report;
        return report;
    }

    /**
     * Ids are lowercased in toInstalledMod before the internal-id filter and before sorting by id;
     * the id order later decides ties in findBestInstalledMatch.
     */
    private List<ScanReport.InstalledMod> getInstalledMods() {
        return ModList.get().getMods().stream()
                .map(this::toInstalledMod)
                .filter(m -> !INTERNAL_MOD_IDS.contains(m.modId()))
                .sorted(Comparator.comparing(ScanReport.InstalledMod::modId))
                .toList();
    }

    /**
     * The hint is the display name reduced to lowercase letters and digits, e.g. "Just Enough
     * Items" becomes "justenoughitems"; a null version becomes "unknown".
     */
    private ScanReport.InstalledMod toInstalledMod(IModInfo info) {
        String display = safe(info.getDisplayName());
        String id = safe(info.getModId()).toLowerCase(Locale.ROOT);
        String version = info.getVersion() == null ? "unknown" : info.getVersion().toString();
        String hint = normalizeToken(display);
        return new ScanReport.InstalledMod(id, display, version, hint);
    }

    /**
     * Walked roots give their nested folders and files, but not the root itself. The top-level
     * pass then adds each non-hidden, unreserved directory of gameDir as one entry without walking
     * it. Roots not listed in RESERVED_TOP_LEVEL, such as journeymap, are therefore also added as
     * an entry of their own here; the LinkedHashSet drops exact duplicates.
     */
    private Set<Path> collectCandidateEntries() throws IOException {
        Set<Path> result = new LinkedHashSet<>();

        for (String rootName : STANDARD_SCAN_ROOTS) {
            Path root = gameDir.resolve(rootName).normalize();
            // After normalize, a root that would point outside gameDir is ignored, as is a root
            // that does not exist.
            if (!root.startsWith(gameDir) || !Files.exists(root)) continue;
            collectDirectoriesAndFiles(root, result);
        }

        try (Stream<Path> children = Files.list(gameDir)) {
            children
                    .filter(child -> Files.isDirectory(child))
                    .forEach(p -> {
                        String name = p.getFileName().toString();
                        if (RESERVED_TOP_LEVEL.contains(name) || name.startsWith(".")) return;
                        result.add(p);
                    });
        }

        return result;
    }

    /**
     * maxDepth 4 counts from the root. For config/a/b/c/d.toml the file is at depth 4 and is kept.
     * A folder at depth 4 is passed to visitFile, fails isRegularFile and is dropped along with
     * everything under it. Links are not followed, so a symbolic link is never a regular file here
     * and is not collected.
     */
    private void collectDirectoriesAndFiles(Path root, Set<Path> result) throws IOException {
        Files.walkFileTree(root, EnumSet.noneOf(FileVisitOption.class), 4, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                // A skipped folder is still added as an entry before its subtree is cut; only its
                // contents are hidden from the scan.
                if (!dir.equals(root)) result.add(dir);
                if (shouldSkipDirectory(dir)) return FileVisitResult.SKIP_SUBTREE;
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                if (attrs.isRegularFile()) result.add(file);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Matches on the relative path lowercased, e.g. config/backups and config/mod/cache/x are
     * skipped, while config/mybackups is walked.
     */
    private boolean shouldSkipDirectory(Path dir) {
        String rel = normalizeRelative(dir).toLowerCase(Locale.ROOT);
        return rel.contains("/backups/") || rel.endsWith("/backups") || rel.startsWith("evoservercleaner/") ||
                rel.contains("/cache/") || rel.endsWith("/cache");
    }

    /**
     * Scores each loaded mod against both the normalized full path and the file name without its
     * extensions. A mod gets 100 when its id appears in the path, 120 when the file name equals
     * the id, 70 when a hint of at least 4 characters appears in the path, and 12 for each
     * meaningful token of 5+ characters found in the file name. The id test is a substring test,
     * so a short id can also match inside longer words.
     */
    private Match findBestInstalledMatch(String relative, String fileName, List<ScanReport.InstalledMod> mods) {
        String normPath = normalizeToken(relative);
        String normFile = normalizeToken(stripExtensions(fileName));

        Match best = null;
        int bestScore = 0;

        for (ScanReport.InstalledMod mod : mods) {
            int score = 0;
            String id = normalizeToken(mod.modId());
            String name = mod.namespaceHint();

            if (!id.isBlank() && containsToken(normPath, id)) score += 100;
            if (!id.isBlank() && normFile.equals(id)) score += 120;
            if (!name.isBlank() && name.length() >= 4 && containsToken(normPath, name)) score += 70;

            for (String token : meaningfulTokens(mod.displayName() + " " + mod.modId())) {
                if (token.length() >= 5 && containsToken(normFile, token)) score += 12;
            }

            // Strict > means that on a tie the mod earlier in the id-sorted list keeps the match.
            if (score > bestScore) {
                bestScore = score;
                best = new Match(mod.modId(), score >= 100 ? "Correspondance directe avec le modid/nom d'un mod charge." : "Correspondance forte avec le nom d'un mod charge.");
            }
        }

        // 24 is exactly two token hits, so a single 12-point token is never enough. Example: mod
        // create with config/create-server.toml gets 100 from the path, plus 12 because the file
        // name "createserver" contains the token "create", for 112 and the direct-match reason.
        return bestScore >= 24 ? best : null;
    }

    /**
     * Takes the file name, strips its extensions, lowercases it, and removes -common/_common,
     * -server, -client and -config markers wherever they occur. For example, "mymod-common.toml"
     * gives the candidate "mymod".
     */
    private Heuristic inferHeuristicOwner(String relative, List<ScanReport.InstalledMod> installedMods, List<ScanReport.InstalledMod> previousMods) {
        String name = Path.of(relative).getFileName() == null ? relative : Path.of(relative).getFileName().toString();
        String base = stripExtensions(name).toLowerCase(Locale.ROOT);
        base = base.replace("-common", "").replace("_common", "")
                .replace("-server", "").replace("_server", "")
                .replace("-client", "").replace("_client", "")
                .replace("-config", "").replace("_config", "");

        String candidate = normalizeToken(base);
        // Names shorter than 3 characters and generic words such as "server" are not considered.
        if (candidate.length() < 3 || GENERIC_TOKENS.contains(candidate)) return null;

        // The candidate resembles a loaded mod when it equals the id or the hint, or when either
        // the id or the candidate contains the other. Returning null keeps the entry away from
        // both heuristic results.
        for (ScanReport.InstalledMod mod : installedMods) {
            String id = normalizeToken(mod.modId());
            String nm = mod.namespaceHint();
            if (candidate.equals(id) || candidate.equals(nm) || id.contains(candidate) || candidate.contains(id)) {
                return null;
            }
        }

        // The first mod from the start of the session that resembles the candidate in the same way
        // gives MEDIUM with that mod's real id.
        for (ScanReport.InstalledMod old : previousMods) {
            String id = normalizeToken(old.modId());
            String nm = old.namespaceHint();
            if (candidate.equals(id) || candidate.equals(nm) || id.contains(candidate) || candidate.contains(id)) {
                return new Heuristic(old.modId(), ScanReport.Confidence.MEDIUM,
                        "Le nom ressemble a un mod present au demarrage precedent mais absent maintenant. Verification recommandee.");
            }
        }

        // With no history, only names under config/, defaultconfigs/ or a serverconfig folder are
        // reported, at LOW, using the candidate itself as the suspected id.
        String lower = relative.toLowerCase(Locale.ROOT);
        if (lower.startsWith("config/") || lower.startsWith("defaultconfigs/") || lower.contains("/serverconfig/")) {
            return new Heuristic(candidate, ScanReport.Confidence.LOW,
                    "Nom ressemblant a un mod absent, mais sans historique fiable. Jamais nettoye automatiquement.");
        }

        return null;
    }

    /**
     * A folder qualifies only when it is at most three names below gameDir, e.g. config/a/b but
     * not config/a/b/c. A file qualifies only by one of the listed extensions.
     */
    private boolean isSuspiciousConfigEntry(Path entry, String relative) {
        String lower = relative.toLowerCase(Locale.ROOT);
        if (!(lower.startsWith("config/") || lower.startsWith("defaultconfigs/") || lower.contains("/serverconfig/"))) return false;
        if (Files.isDirectory(entry)) return entry.getNameCount() <= gameDir.getNameCount() + 3;
        return lower.endsWith(".toml") || lower.endsWith(".json") || lower.endsWith(".json5") || lower.endsWith(".yaml")
                || lower.endsWith(".yml") || lower.endsWith(".cfg") || lower.endsWith(".properties");
    }

    /**
     * Acts on the report passed in without scanning again first; each entry's existence is checked
     * at move time.
     */
    public synchronized CleanResult backupHighConfidenceOrphans(ScanReport report) throws IOException {
        return backupOrphans(report, null);
    }

    public synchronized CleanResult backupHighConfidenceOrphansForMod(ScanReport report, String modId) throws IOException {
        if (modId == null || modId.isBlank()) throw new IllegalArgumentException("modId vide");
        // Lowercased here, although backupOrphans compares with equalsIgnoreCase anyway.
        return backupOrphans(report, modId.toLowerCase(Locale.ROOT));
    }

    private CleanResult backupOrphans(ScanReport report, String onlyModId) throws IOException {
        Path backup = workDir.resolve("backups").resolve(BACKUP_FORMAT.format(Instant.now()));
        Files.createDirectories(backup);

        int moved = 0;
        int failed = 0;

        // Only HIGH orphans are kept, optionally only those of one mod. Deepest paths come first,
        // so config/foo/a.toml (3 names) is handled before config/foo (2 names).
        List<ScanReport.OrphanEntry> targets = report.orphans().stream()
                .filter(o -> o.confidence() == ScanReport.Confidence.HIGH)
                .filter(o -> onlyModId == null || (o.suspectedModId() != null && o.suspectedModId().equalsIgnoreCase(onlyModId)))
                .sorted(Comparator.comparingInt((ScanReport.OrphanEntry o) -> Path.of(o.path()).getNameCount()).reversed())
                .toList();

        for (ScanReport.OrphanEntry orphan : targets) {
            Path source = gameDir.resolve(orphan.path()).normalize();
            // An entry that falls outside gameDir, lies in the tool's own folder, or is already
            // gone (for example moved along with its parent) is skipped and counted as neither
            // moved nor failed.
            if (!source.startsWith(gameDir) || source.startsWith(workDir) || !Files.exists(source)) continue;

            // The backup mirrors the entry's relative path; normalize plus startsWith drops any
            // path that would land outside the backup folder.
            Path destination = backup.resolve(orphan.path()).normalize();
            if (!destination.startsWith(backup)) continue;

            try {
                Files.createDirectories(destination.getParent());
                Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);
                moved++;
                EvoServerCleaner.LOGGER.info("[EvoServerCleaner] Deplace vers backup: {}", orphan.path());
            } catch (Exception e) {
                failed++;
                EvoServerCleaner.LOGGER.error("[EvoServerCleaner] Impossible de sauvegarder {}", source, e);
            }
        }

        // Java monitors are reentrant, so the nested synchronized scan() does not block. It
        // rewrites the reports and lastReport, and the rescan sees the moved entries as gone.
        pruneEmptyDirectories();
        scan();
        return new CleanResult(moved, failed, normalizeRelative(backup));
    }

    /**
     * Deletes every empty folder under each scan root, not just the ones this backup emptied, and
     * keeps each root itself. Reverse path order puts config/a/b before config/a, so a parent
     * emptied by deleting its child is removed in the same pass. sorted() reads the whole walk
     * before the first deletion starts, and errors are ignored.
     */
    private void pruneEmptyDirectories() {
        for (String rootName : STANDARD_SCAN_ROOTS) {
            Path root = gameDir.resolve(rootName);
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> walk = Files.walk(root)) {
                walk.filter(Files::isDirectory)
                        .sorted(Comparator.reverseOrder())
                        .filter(Predicate.not(root::equals))
                        .forEach(dir -> {
                            try (Stream<Path> s = Files.list(dir)) {
                                if (s.findAny().isEmpty()) Files.deleteIfExists(dir);
                            } catch (Exception ignored) {}
                        });
            } catch (Exception ignored) {}
        }
    }

    /**
     * A missing file, JSON null or unreadable content all give an empty index, so in the last case
     * all remembered ownership is lost for this scan.
     */
    private AssociationIndex loadAssociationIndex() {
        if (!Files.isRegularFile(associationIndexPath)) return new AssociationIndex();
        try {
            String json = Files.readString(associationIndexPath, StandardCharsets.UTF_8);
            Type type = new TypeToken<Map<String, Set<String>>>() {}.getType();
            Map<String, Set<String>> map = GSON.fromJson(json, type);
            // The map is copied into mutable linked sets by the constructor, whatever collection
            // types Gson produced.
            return new AssociationIndex(map == null ? new LinkedHashMap<>() : map);
        } catch (Exception e) {
            EvoServerCleaner.LOGGER.warn("[EvoServerCleaner] Index d'association illisible, nouvel index cree.", e);
            return new AssociationIndex();
        }
    }

    private void saveAssociationIndex(AssociationIndex index) throws IOException {
        Files.createDirectories(cacheDir);
        // CREATE with TRUNCATE_EXISTING fully replaces the previous file content.
        Files.writeString(associationIndexPath, GSON.toJson(index.modToPaths), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Any failure, including a parse error, gives an empty list, which makes every loaded mod
     * count as new.
     */
    private List<ScanReport.InstalledMod> loadModSnapshot() {
        if (!Files.isRegularFile(modSnapshotPath)) return List.of();
        try {
            Type type = new TypeToken<List<ScanReport.InstalledMod>>() {}.getType();
            List<ScanReport.InstalledMod> list = GSON.fromJson(Files.readString(modSnapshotPath, StandardCharsets.UTF_8), type);
            return list == null ? List.of() : list;
        } catch (Exception e) {
            EvoServerCleaner.LOGGER.warn("[EvoServerCleaner] Snapshot des mods illisible, un nouveau sera cree.", e);
            return List.of();
        }
    }

    private void saveModSnapshot(List<ScanReport.InstalledMod> mods) throws IOException {
        Files.createDirectories(cacheDir);
        Files.writeString(modSnapshotPath, GSON.toJson(mods), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Summary counts come first, followed by the full lists as Gson trees in the report's own
     * order.
     */
    private void writeJsonReport(ScanReport report) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("generatedAt", report.generatedAt().toString());
        root.addProperty("serverRoot", gameDir.toString());
        root.addProperty("installedModCount", report.installedMods().size());
        root.addProperty("newModCount", report.newMods().size());
        root.addProperty("removedModCount", report.removedMods().size());
        root.addProperty("updatedModCount", report.updatedMods().size());
        root.addProperty("orphanCount", report.orphans().size());
        root.addProperty("highConfidenceCount", report.highConfidenceCount());
        root.add("installedMods", GSON.toJsonTree(report.installedMods()));
        root.add("newMods", GSON.toJsonTree(report.newMods()));
        root.add("removedMods", GSON.toJsonTree(report.removedMods()));
        root.add("updatedMods", GSON.toJsonTree(report.updatedMods()));
        root.add("scannedEntries", GSON.toJsonTree(report.scannedEntries()));
        root.add("orphans", GSON.toJsonTree(report.orphans()));
        Files.writeString(reportJson, GSON.toJson(root), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Every text value passes through escape(). A null suspected mod shows as the text "null"
     * through String.valueOf.
     */
    private void writeHtmlReport(ScanReport report) throws IOException {
        StringBuilder html = new StringBuilder(48_000);
        html.append("<!doctype html><html lang='fr'><head><meta charset='utf-8'><title>EvoServerCleaner</title>")
                .append("<style>body{font-family:Arial,sans-serif;background:#111;color:#eee;margin:32px}h1{color:#7ee787}.card{background:#1b1f24;padding:16px;border-radius:10px;margin:12px 0}.high{color:#ff7b72}.medium{color:#d29922}.low{color:#8b949e}.ok{color:#7ee787}.warn{color:#d29922}table{width:100%;border-collapse:collapse}th,td{padding:8px;border-bottom:1px solid #30363d;text-align:left}code{color:#a5d6ff}</style></head><body>");
        html.append("<h1>EvoServerCleaner</h1><div class='card'>Genere le ").append(escape(report.generatedAt().toString())).append("<br>")
                .append("Mods charges: <b>").append(report.installedMods().size()).append("</b>").append("<br>")
                .append("Nouveaux: <b class='ok'>").append(report.newMods().size()).append("</b>").append("<br>")
                .append("Supprimes: <b class='high'>").append(report.removedMods().size()).append("</b>").append("<br>")
                .append("Mis a jour: <b class='warn'>").append(report.updatedMods().size()).append("</b>").append("<br>")
                .append("Candidats orphelins: <b>").append(report.orphans().size()).append("</b>").append("<br>")
                .append("Haute confiance: <b class='high'>").append(report.highConfidenceCount()).append("</b></div>");

        html.append("<h2>Mods supprimes depuis le dernier demarrage</h2><table><tr><th>Mod ID</th><th>Nom</th><th>Ancienne version</th><th>Fichiers haute confiance</th></tr>");
        for (ScanReport.RemovedMod mod : report.removedMods()) {
            html.append("<tr><td><code>").append(escape(mod.modId())).append("</code></td><td>")
                    .append(escape(mod.displayName())).append("</td><td>").append(escape(mod.previousVersion())).append("</td><td>")
                    .append(report.highConfidenceCountForMod(mod.modId())).append("</td></tr>");
        }
        html.append("</table>");

        html.append("<h2>Elements orphelins</h2><table><tr><th>Confiance</th><th>Chemin</th><th>Mod suspecte</th><th>Raison</th></tr>");
        for (ScanReport.OrphanEntry o : report.orphans()) {
            // The lowercased enum name selects the .high, .medium or .low style defined in the
            // header.
            String css = o.confidence().name().toLowerCase(Locale.ROOT);
            html.append("<tr><td class='").append(css).append("'>").append(o.confidence()).append("</td><td><code>")
                    .append(escape(o.path())).append("</code></td><td>").append(escape(String.valueOf(o.suspectedModId())))
                    .append("</td><td>").append(escape(o.reason())).append("</td></tr>");
        }
        html.append("</table>");

        html.append("<h2>Mods charges</h2><table><tr><th>Mod ID</th><th>Nom</th><th>Version</th></tr>");
        for (ScanReport.InstalledMod mod : report.installedMods()) {
            html.append("<tr><td><code>").append(escape(mod.modId())).append("</code></td><td>")
                    .append(escape(mod.displayName())).append("</td><td>").append(escape(mod.version())).append("</td></tr>");
        }
        html.append("</table></body></html>");

        Files.writeString(reportHtml, html.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Plain text with no escaping; a null suspected mod prints as "mod=null".
     */
    private void writeTextReport(ScanReport report) throws IOException {
        StringBuilder out = new StringBuilder();
        out.append("====================================\n");
        out.append("EvoServerCleaner\n");
        out.append("====================================\n");
        out.append("Genere: ").append(report.generatedAt()).append('\n');
        out.append("Mods charges: ").append(report.installedMods().size()).append('\n');
        out.append("Nouveaux mods: ").append(report.newMods().size()).append('\n');
        out.append("Mods supprimes: ").append(report.removedMods().size()).append('\n');
        out.append("Mods mis a jour: ").append(report.updatedMods().size()).append('\n');
        out.append("Orphelins: ").append(report.orphans().size()).append(" (haute confiance: ").append(report.highConfidenceCount()).append(")\n\n");

        out.append("--- MODS SUPPRIMES ---\n");
        for (ScanReport.RemovedMod m : report.removedMods()) {
            out.append("- ").append(m.modId()).append(" | ").append(m.displayName()).append(" | ").append(m.previousVersion())
                    .append(" | fichiers haute confiance: ").append(report.highConfidenceCountForMod(m.modId())).append('\n');
        }
        out.append("\n--- MODS MIS A JOUR ---\n");
        for (ScanReport.UpdatedMod m : report.updatedMods()) {
            out.append("- ").append(m.modId()).append(" : ").append(m.previousVersion()).append(" -> ").append(m.currentVersion()).append('\n');
        }
        out.append("\n--- ORPHELINS ---\n");
        for (ScanReport.OrphanEntry o : report.orphans()) {
            out.append('[').append(o.confidence()).append("] ").append(o.path()).append(" | mod=").append(o.suspectedModId())
                    .append(" | ").append(o.reason()).append('\n');
        }
        Files.writeString(reportTxt, out.toString(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
    }

    /**
     * Example: with gameDir /srv/mc, /srv/mc/config/foo.toml becomes "config/foo.toml".
     * Backslashes become slashes so index keys and prefix checks look the same on every platform.
     * A path outside gameDir keeps its absolute form.
     */
    private String normalizeRelative(Path path) {
        Path normalized = path.toAbsolutePath().normalize();
        if (normalized.startsWith(gameDir)) return gameDir.relativize(normalized).toString().replace('\\', '/');
        return normalized.toString().replace('\\', '/');
    }

    private static String typeOf(Path p) {
        // Follows links; a path that no longer exists reports as "file".
        return Files.isDirectory(p) ? "directory" : "file";
    }

    /**
     * Strips repeatedly until no listed suffix remains, matching case-insensitively, e.g.
     * "Foo.JSON.txt" becomes "Foo.JSON" and then "Foo".
     */
    private static String stripExtensions(String name) {
        String result = name;
        String[] suffixes = {".toml", ".json5", ".json", ".yaml", ".yml", ".cfg", ".properties", ".txt", ".jar", ".zip"};
        boolean changed;
        do {
            changed = false;
            String lower = result.toLowerCase(Locale.ROOT);
            for (String suffix : suffixes) {
                if (lower.endsWith(suffix)) {
                    result = result.substring(0, result.length() - suffix.length());
                    changed = true;
                    break;
                }
            }
        } while (changed);
        return result;
    }

    private static String normalizeToken(String s) {
        if (s == null) return "";
        // Drops every character that is not an ASCII lowercase letter or digit, including accented
        // letters.
        return s.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "");
    }

    /**
     * Example: "Applied Energistics 2 ae2" gives applied, energistics and ae2; "2" is shorter than
     * 3 characters and is dropped.
     */
    private static Set<String> meaningfulTokens(String s) {
        if (s == null) return Set.of();
        return Arrays.stream(s.toLowerCase(Locale.ROOT).split("[^a-z0-9]+"))
                .filter(t -> t.length() >= 3 && !GENERIC_TOKENS.contains(t))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static boolean containsToken(String normalizedHaystack, String normalizedNeedle) {
        // The blank check matters because contains("") is true for every string.
        return !normalizedNeedle.isBlank() && normalizedHaystack.contains(normalizedNeedle);
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    private static String escape(String s) {
        if (s == null) return "";
        // & is replaced first so the entities added afterwards are not escaped a second time.
        return s.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    /**
     * Returns null until the first scan completes.
     */
    public ScanReport getLastReport() { return lastReport; }
    public Path getReportJson() { return reportJson; }
    public Path getReportHtml() { return reportHtml; }
    public Path getReportTxt() { return reportTxt; }
    public Path getModSnapshotPath() { return modSnapshotPath; }

    /**
     * backupDirectory is relative to gameDir when the backup folder lies under it.
     */
    public record CleanResult(int moved, int failed, String backupDirectory) {}

    private record Match(String modId, String reason) {}
    /**
     * suspectedModId is a real mod id for MEDIUM results but only a file-name token for LOW ones.
     */
    private record Heuristic(String suspectedModId, ScanReport.Confidence confidence, String reason) {}

    /**
     * Maps each mod id to the relative paths it has matched in any scan; it is persisted as a JSON
     * object of arrays.
     */
    private static final class AssociationIndex {
        private final Map<String, Set<String>> modToPaths = new LinkedHashMap<>();

        private AssociationIndex() {
            this(new LinkedHashMap<>());
        }

        private AssociationIndex(Map<String, Set<String>> map) {
            // A null path list in the file becomes an empty set instead of failing.
            map.forEach((k, v) -> modToPaths.put(k, new LinkedHashSet<>(v == null ? Set.of() : v)));
        }

        void record(String modId, String path) {
            modToPaths.computeIfAbsent(modId, k -> new LinkedHashSet<>()).add(path);
        }

        /**
         * Scans mods in insertion order; when a path was recorded under several mods, the first
         * one inserted is returned.
         */
        String findHistoricalOwner(String path) {
            for (Map.Entry<String, Set<String>> e : modToPaths.entrySet()) {
                if (e.getValue().contains(path)) return e.getKey();
            }
            return null;
        }
    }
}
