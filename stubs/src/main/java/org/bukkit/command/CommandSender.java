// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever runs a command: a player or the console. Adventure messages come from Audience. */
public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
