// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit.command;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.command.Command;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;

/**
 * Commands by lower-case label: each command under its name, its aliases and "plugin:name".
 * Dispatch checks the permission, runs the command and prints the usage when it answers false.
 */
public final class CraftCommandMap implements CommandMap {
    private final Map<String, Command> known = new LinkedHashMap<>();

    @Override public Map<String, Command> getKnownCommands() { return known; }

    /** Registers under the name and aliases (first come keeps a label) and always under prefix:name. */
    public void register(String prefix, Command command) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        known.putIfAbsent(name, command);
        for (String alias : command.getAliases()) known.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        known.put(prefix.toLowerCase(Locale.ROOT) + ":" + name, command);
    }

    public Command getCommand(String label) { return known.get(label.toLowerCase(Locale.ROOT)); }

    /** The words of a typed line, without its optional leading slash; a trailing space gives a last "". */
    private static String[] words(String line) { return (line.startsWith("/") ? line.substring(1) : line).split(" ", -1); }

    /** Runs "/label args..." (the slash is optional); false when no such command exists. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = words(line);
        String label = parts[0].toLowerCase(Locale.ROOT);
        Command command = getCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        if (!command.testPermissionSilent(sender)) {
            sender.sendMessage("I'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is in error.");
            return true;
        }
        String[] args = java.util.Arrays.copyOfRange(parts, 1, parts.length);
        try {
            if (!command.execute(sender, label, args) && !command.getUsage().isEmpty())
                for (String usage : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(usage);
        } catch (Throwable failure) {
            var owner = command instanceof PluginCommand pc ? pc.getPlugin() : null;
            var logger = owner != null ? owner.getLogger() : java.util.logging.Logger.getLogger("Server");
            logger.log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin " + (owner == null ? "?" : owner.getName()), failure);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
        return true;
    }

    /**
     * Completions for a partly typed line: command labels while the first word is typed, else
     * the command's completer (or nothing) for the last argument.
     */
    public List<String> complete(CommandSender sender, String line) {
        String[] parts = words(line);
        if (parts.length == 1) {
            List<String> labels = new ArrayList<>();
            String typed = parts[0].toLowerCase(Locale.ROOT);
            known.forEach((label, command) -> {
                if (label.startsWith(typed) && (typed.contains(":") || !label.contains(":")) && command.testPermissionSilent(sender)) labels.add(label);
            });
            labels.sort(null);
            return labels;
        }
        Command command = getCommand(parts[0]);
        if (command == null || !command.testPermissionSilent(sender)) return List.of();
        try {
            return command.tabComplete(sender, parts[0].toLowerCase(Locale.ROOT), java.util.Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable failure) {
            var owner = command instanceof PluginCommand pc ? pc.getPlugin() : null;
            if (owner != null) owner.getLogger().log(Level.SEVERE, "Exception when " + sender.getName() + " attempted to tab complete " + line, failure);
            return List.of();
        }
    }
}
