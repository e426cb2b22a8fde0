/*
 * Immutable result of one scan: the mods now loaded, the differences since the previous recorded
 * start (new, removed, updated), every scanned entry, and the orphan candidates, each with a
 * confidence level. The two counting methods filter the orphan list for HIGH confidence, either
 * overall or for one suspected mod.
 */
package fr.lorrilor.evoservercleaner;

import java.time.Instant;
import java.util.List;

public record ScanReport(
        Instant generatedAt,
        List<InstalledMod> installedMods,
        List<InstalledMod> newMods,
        List<RemovedMod> removedMods,
        List<UpdatedMod> updatedMods,
        List<ScannedEntry> scannedEntries,
        List<OrphanEntry> orphans
) {
    public long highConfidenceCount() {
        return orphans.stream()
                .filter(orphan -> orphan.confidence() == Confidence.HIGH)
                .count();
    }

    public long highConfidenceCountForMod(String modId) {
        // Entries without a suspected mod id never count, and the comparison ignores case, so
        // "Create" matches "create"; a null modId yields 0.
        return orphans.stream()
                .filter(orphan -> orphan.confidence() == Confidence.HIGH)
                .filter(orphan -> orphan.suspectedModId() != null && orphan.suspectedModId().equalsIgnoreCase(modId))
                .count();
    }

    public record InstalledMod(String modId, String displayName, String version, String namespaceHint) {
    }

    public record RemovedMod(String modId, String displayName, String previousVersion) {
    }

    public record UpdatedMod(String modId, String displayName, String previousVersion, String currentVersion) {
    }

    public record ScannedEntry(String path, String type, String matchedModId, String matchReason) {
    }

    public record OrphanEntry(String path, String type, Confidence confidence, String suspectedModId, String reason) {
    }

    public enum Confidence {
        HIGH,
        MEDIUM,
        LOW
    }
}
