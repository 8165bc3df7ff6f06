package de.altavex.waxed3dholo.editor;

import de.altavex.waxedcore.bukkit.WaxedPermissions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.entity.Player;

/**
 * In-memory pending-input registry. Only one pending prompt per player is allowed;
 * a new prompt replaces an in-flight one. Inputs are rejected when the player lacks
 * edit permission at the time of consumption.
 */
public final class ChatInputManager {

    private final Map<UUID, Consumer<String>> pending = new ConcurrentHashMap<>();

    public void prompt(Player player, String promptMessage, Consumer<String> onSubmit) {
        player.sendMessage("§8[§6Waxed3DHolo§8] §f" + promptMessage + " §7(or type 'cancel' to cancel)");
        pending.put(player.getUniqueId(), onSubmit);
    }

    /** @return true if the input was consumed (even if it was a cancel). */
    public boolean consume(Player player, String message) {
        // The prompt is removed before the permission check, so a denied or cancelled input still
        // uses it up. The player's next message is then not captured.
        Consumer<String> consumer = pending.remove(player.getUniqueId());
        if (consumer == null) return false;
        // Either permission is enough to submit input.
        if (!WaxedPermissions.models(player, "edit") && !player.hasPermission("hologramplugin.3dholo")) {
            player.sendMessage("[Waxed3DHolo] No permission.");
            return true;
        }
        // Only a message that is exactly "cancel", ignoring case, cancels. The callback is then
        // not run.
        if (!message.equalsIgnoreCase("cancel")) {
            consumer.accept(message);
        } else {
            player.sendMessage("§8[§6Waxed3DHolo§8] §fCancelled.");
        }
        return true;
    }

    public void forget(UUID id) {
        pending.remove(id);
    }

    public void clear() {
        pending.clear();
    }

    public boolean isAwaitingInput(Player player) {
        return pending.containsKey(player.getUniqueId());
    }
}
