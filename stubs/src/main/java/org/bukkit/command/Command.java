// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

/** A named command with aliases, usage and permission, as plugin.yml declares it. */
public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String usage = "";
    private String permission;

    protected Command(String name) {
        this.name = name;
    }

    /** Runs the command; false means the usage should be shown. */
    public abstract boolean execute(CommandSender sender, String label, String[] args);

    /** Completions for the last argument; never null. */
    public abstract List<String> tabComplete(CommandSender sender, String alias, String[] args);

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public Command setAliases(List<String> aliases) {
        this.aliases = new ArrayList<>(aliases);
        return this;
    }

    public String getUsage() { return usage; }

    public Command setUsage(String usage) {
        this.usage = usage == null ? "" : usage;
        return this;
    }

    public String getPermission() { return permission; }

    public void setPermission(String permission) { this.permission = permission; }

    /** True when no permission is set or the sender holds one of the ';'-separated ones. */
    public boolean testPermissionSilent(CommandSender sender) {
        if (permission == null || permission.isEmpty()) return true;
        for (String each : permission.split(";")) if (sender.hasPermission(each.trim())) return true;
        return false;
    }
}
