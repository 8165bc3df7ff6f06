// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();
    UUID getUID();
}
