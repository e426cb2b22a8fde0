/*
 * Wires a server-only scanner into the NeoForge lifecycle. The constructor builds one
 * CleanerService rooted at the game directory and registers this instance on the game event bus,
 * which makes the two @SubscribeEvent methods live. On server start it runs one scan and logs the
 * totals; on command registration it adds the /evoclean tree. Every subcommand uses the same
 * CleanerService, so the report cached by a scan is what report, status and removedmods read
 * later, and each of those three scans first when nothing is cached yet. Both clean subcommands
 * always rescan before moving anything.
 */
package fr.lorrilor.evoservercleaner;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;

import org.slf4j.Logger;

/**
 * Point d'entrée du mod serveur.
 *
 * {@link Dist#DEDICATED_SERVER} bloque le chargement sur un client.
 */
@Mod(value = EvoServerCleaner.MOD_ID, dist = Dist.DEDICATED_SERVER)
public final class EvoServerCleaner {
    public static final String MOD_ID = "evoservercleaner";
    public static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Single service shared by the startup hook and all commands; it holds the last report that
     * getLastReport returns, which is null until a scan has run.
     */
    private final CleanerService cleanerService;

    public EvoServerCleaner(IEventBus modBus) {
        // Resolved to an absolute, normalized path so the service and the startup log both see a
        // full path instead of a relative one such as ".".
        Path gameDir = FMLPaths.GAMEDIR.get().toAbsolutePath().normalize();
        this.cleanerService = new CleanerService(gameDir);

        // Without this registration neither the startup scan nor the command tree would ever run,
        // because both handlers are instance methods on the game bus.
        NeoForge.EVENT_BUS.register(this);

        LOGGER.info("[EvoServerCleaner] Charge uniquement cote serveur. Dossier racine: {}", gameDir);
    }

    @SubscribeEvent
    public void onServerStarted(ServerStartedEvent event) {
        // Any exception from the scan is logged here instead of escaping the event handler.
        try {
            ScanReport report = cleanerService.scan();
            LOGGER.info("[EvoServerCleaner] Scan termine: {} mods reels charges, {} nouveau(x), {} supprime(s), {} mis a jour, {} orphelin(s) ({} haute confiance).",
                    report.installedMods().size(),
                    report.newMods().size(),
                    report.removedMods().size(),
                    report.updatedMods().size(),
                    report.orphans().size(),
                    report.highConfidenceCount());

            // Only the removed mods are listed by id; new, updated and orphan entries appear as
            // counts only.
            if (!report.removedMods().isEmpty()) {
                LOGGER.warn("[EvoServerCleaner] {} mod(s) ont ete retires depuis le dernier demarrage : {}",
                        report.removedMods().size(),
                        report.removedMods().stream().map(ScanReport.RemovedMod::modId).toList());
            }
        } catch (Exception e) {
            LOGGER.error("[EvoServerCleaner] Echec du scan de demarrage", e);
        }
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        registerCommands(event.getDispatcher());
    }

    private void registerCommands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Permission level 4 is the highest operator level, so only full operators and the console
        // see or run these commands. Each literal maps to one handler, and clean optionally takes
        // a single-word mod id.
        dispatcher.register(Commands.literal("evoclean")
                .requires(source -> source.hasPermission(4))
                .then(Commands.literal("scan")
                        .executes(this::scanCommand))
                .then(Commands.literal("report")
                        .executes(this::reportCommand))
                .then(Commands.literal("status")
                        .executes(this::statusCommand))
                .then(Commands.literal("removedmods")
                        .executes(this::removedModsCommand))
                .then(Commands.literal("clean")
                        .executes(this::cleanCommand)
                        .then(Commands.argument("modid", StringArgumentType.word())
                                .executes(this::cleanSpecificModCommand))));
    }

    /**
     * Returns 1 on success and 0 on failure, following the Brigadier convention; the other
     * handlers reuse this value when they fall back to a scan.
     */
    private int scanCommand(CommandContext<CommandSourceStack> context) {
        try {
            ScanReport report = cleanerService.scan();
            // The false flag keeps the feedback from being echoed to other operators; the leading
            // § codes are Minecraft colour codes.
            context.getSource().sendSuccess(() -> Component.literal(
                    "§a[EvoServerCleaner] Scan termine. §f"
                            + report.installedMods().size()
                            + " mods reels charges, §a"
                            + report.newMods().size()
                            + " nouveau(x), §c"
                            + report.removedMods().size()
                            + " supprime(s), §e"
                            + report.updatedMods().size()
                            + " mis a jour."
            ), false);
            context.getSource().sendSuccess(() -> Component.literal(
                    "§7Orphelins: §e"
                            + report.orphans().size()
                            + " §7| haute confiance: §c"
                            + report.highConfidenceCount()
            ), false);
            // Only the TXT and HTML paths are shown here, while the report command also prints the
            // JSON path.
            context.getSource().sendSuccess(() -> Component.literal(
                    "§7Rapports: "
                            + cleanerService.getReportTxt()
                            + " | "
                            + cleanerService.getReportHtml()
            ), false);
            return 1;
        } catch (Exception e) {
            LOGGER.error("Scan manuel impossible", e);
            context.getSource().sendFailure(Component.literal("§c[EvoServerCleaner] Echec du scan. Consulte la console."));
            return 0;
        }
    }

    private int reportCommand(CommandContext<CommandSourceStack> context) {
        ScanReport report = cleanerService.getLastReport();
        if (report == null) {
            // With no cached report the user gets the scan summary instead of the detailed report,
            // so the first call always works.
            return scanCommand(context);
        }

        context.getSource().sendSuccess(() -> Component.literal("§6[EvoServerCleaner] Dernier rapport"), false);
        context.getSource().sendSuccess(() -> Component.literal(
                "§fMods: "
                        + report.installedMods().size()
                        + " §7| §aNouveaux: "
                        + report.newMods().size()
                        + " §7| §cSupprimes: "
                        + report.removedMods().size()
                        + " §7| §eMis a jour: "
                        + report.updatedMods().size()
        ), false);
        context.getSource().sendSuccess(() -> Component.literal(
                "§7Candidats: §e"
                        + report.orphans().size()
                        + " §7| haute confiance: §c"
                        + report.highConfidenceCount()
        ), false);
        context.getSource().sendSuccess(() -> Component.literal("§7TXT: " + cleanerService.getReportTxt()), false);
        context.getSource().sendSuccess(() -> Component.literal("§7JSON: " + cleanerService.getReportJson()), false);
        context.getSource().sendSuccess(() -> Component.literal("§7HTML: " + cleanerService.getReportHtml()), false);
        return 1;
    }

    private int statusCommand(CommandContext<CommandSourceStack> context) {
        // Same fallback as report: without a cached report the scan output replaces the status
        // line.
        ScanReport report = cleanerService.getLastReport();
        if (report == null) {
            return scanCommand(context);
        }

        context.getSource().sendSuccess(() -> Component.literal(
                "§a[EvoServerCleaner] actif §7- §f"
                        + report.installedMods().size()
                        + " mods reels charges; §c"
                        + report.removedMods().size()
                        + " mod(s) supprime(s); §e"
                        + report.highConfidenceCount()
                        + " element(s) nettoyable(s) en securite."
        ), false);
        return 1;
    }

    private int removedModsCommand(CommandContext<CommandSourceStack> context) {
        ScanReport report = cleanerService.getLastReport();
        if (report == null) {
            return scanCommand(context);
        }

        if (report.removedMods().isEmpty()) {
            context.getSource().sendSuccess(() -> Component.literal(
                    "§a[EvoServerCleaner] Aucun mod supprime depuis le dernier demarrage enregistre."
            ), false);
            return 1;
        }

        context.getSource().sendSuccess(() -> Component.literal(
                "§6[EvoServerCleaner] Mods supprimes depuis le dernier demarrage:"
        ), false);

        for (ScanReport.RemovedMod mod : report.removedMods()) {
            // Counted per mod with a case-insensitive id match, so a removed mod can show 0 files
            // while the overall high-confidence total is above 0.
            long files = report.highConfidenceCountForMod(mod.modId());
            context.getSource().sendSuccess(() -> Component.literal(
                    "§c- "
                            + mod.modId()
                            + " §7("
                            + mod.displayName()
                            + " "
                            + mod.previousVersion()
                            + ") §f: §e"
                            + files
                            + " fichier(s) haute confiance"
            ), false);
        }

        return 1;
    }

    /**
     * A fresh scan is taken instead of the cached report so the backup acts on the current state
     * of the disk. If, say, 5 items move and 1 fails, the command still returns 0.
     */
    private int cleanCommand(CommandContext<CommandSourceStack> context) {
        try {
            ScanReport report = cleanerService.scan();
            CleanerService.CleanResult result = cleanerService.backupHighConfidenceOrphans(report);
            sendCleanResult(context, result, null);
            return result.failed() == 0 ? 1 : 0;
        } catch (Exception e) {
            LOGGER.error("Nettoyage impossible", e);
            context.getSource().sendFailure(Component.literal(
                    "§c[EvoServerCleaner] Echec du nettoyage. Rien n'est supprime definitivement."
            ));
            return 0;
        }
    }

    /**
     * The mod id is matched case-insensitively by ScanReport. A mod with no high-confidence
     * orphans ends here with a failure message before any backup call is made.
     */
    private int cleanSpecificModCommand(CommandContext<CommandSourceStack> context) {
        String modId = StringArgumentType.getString(context, "modid");

        try {
            ScanReport report = cleanerService.scan();
            long candidates = report.highConfidenceCountForMod(modId);
            if (candidates == 0) {
                context.getSource().sendFailure(Component.literal(
                        "§e[EvoServerCleaner] Aucun fichier haute confiance trouve pour le mod '"
                                + modId
                                + "'. Rien n'a ete deplace."
                ));
                return 0;
            }

            CleanerService.CleanResult result = cleanerService.backupHighConfidenceOrphansForMod(report, modId);
            sendCleanResult(context, result, modId);
            return result.failed() == 0 ? 1 : 0;
        } catch (Exception e) {
            LOGGER.error("Nettoyage cible impossible pour {}", modId, e);
            context.getSource().sendFailure(Component.literal(
                    "§c[EvoServerCleaner] Echec du nettoyage cible. Rien n'est supprime definitivement."
            ));
            return 0;
        }
    }

    private void sendCleanResult(CommandContext<CommandSourceStack> context, CleanerService.CleanResult result, String modId) {
        // A null modId marks the untargeted clean; otherwise, with modId "abc", the header reads
        // "Nettoyage pour §eabc§a termine", where the trailing §a restores the green colour after
        // the yellow id.
        String target = modId == null ? "" : " pour §e" + modId;

        context.getSource().sendSuccess(() -> Component.literal(
                "§a[EvoServerCleaner] Nettoyage" + target + "§a termine: §f"
                        + result.moved()
                        + " element(s) deplace(s) vers §e"
                        + result.backupDirectory()
        ), false);

        // Failures are reported separately as an error line, and only when at least one item could
        // not be moved.
        if (result.failed() > 0) {
            context.getSource().sendFailure(Component.literal(
                    "§c" + result.failed() + " element(s) n'ont pas pu etre deplaces. Consulte la console."
            ));
        }
    }
}
