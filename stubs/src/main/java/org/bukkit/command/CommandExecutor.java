// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
