// Stand-in for NeoForge's IModInfo: one [[mods]] entry of a mod's neoforge.mods.toml.
package net.neoforged.neoforgespi.language;

import org.apache.maven.artifact.versioning.ArtifactVersion;

public interface IModInfo {
    String getModId();

    String getDisplayName();

    ArtifactVersion getVersion();
}
