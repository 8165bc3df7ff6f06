package de.altavex.waxed3dholo.editor;

import de.altavex.waxedcore.module.ModulePlugin;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Answers the editor's chat prompts with the player's next chat line. The line is kept out of the
 * public chat and handed to the prompt on the player's own scheduler, since the chat event runs
 * off the main thread.
 */
public final class EditorChatListener implements Listener {

    private final ModulePlugin plugin;
    private final ChatInputManager inputs;

    public EditorChatListener(ModulePlugin plugin, ChatInputManager inputs) {
        this.plugin = plugin;
        this.inputs = inputs;
    }

    @EventHandler
    public void chat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        if (!inputs.isAwaitingInput(player)) return;
        event.setCancelled(true);
        String text = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();
        player.getScheduler().run(plugin, task -> inputs.consume(player, text), null);
    }

    @EventHandler
    public void quit(PlayerQuitEvent event) {
        inputs.forget(event.getPlayer().getUniqueId());
    }
}
