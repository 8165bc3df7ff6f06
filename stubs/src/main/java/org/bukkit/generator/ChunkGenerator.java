// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.generator;

/** Only named by ModulePlugin.getDefaultWorldGenerator, which returns null. */
public abstract class ChunkGenerator {
}
