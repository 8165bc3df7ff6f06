package de.altavex.waxedcore.bukkit;

import org.bukkit.command.CommandSender;

/** Permission checks that also accept legacy alias nodes. */
public final class WaxedPermissions {
    private WaxedPermissions() {}

    public static boolean holograms(CommandSender sender, String action) {
        return sender.hasPermission("waxedholograms." + action)
                || sender.hasPermission("waxedholograms.admin")
                || sender.hasPermission("waxedholograms.*")
                || sender.hasPermission("waxedkeyholo.admin")
                || sender.hasPermission("waxedholo.admin");
    }

    /**
     * Accepts everything holograms accepts, plus the hologramplugin.3dholo nodes; a sender holding
     * only waxedholo.admin passes both checks.
     */
    public static boolean models(CommandSender sender, String action) {
        return holograms(sender, action)
                || sender.hasPermission("hologramplugin.3dholo." + action)
                || sender.hasPermission("hologramplugin.3dholo.admin");
    }
}
