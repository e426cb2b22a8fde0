// Stand-in for NeoForge's Dist: the side a mod may load on.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
