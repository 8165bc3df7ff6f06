// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.craftbukkit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

/** The console: holds every permission; its messages print as "[Console] text". */
public final class ConsoleSender implements CommandSender {
    private final CraftServer server;

    ConsoleSender(CraftServer server) { this.server = server; }

    @Override public String getName() { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(String message) { server.print("[Console] " + message); }
    @Override public void sendMessage(Component message) { sendMessage(PlainTextComponentSerializer.plainText().serialize(message)); }
}
