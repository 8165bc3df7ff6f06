/*
 * Samples a player's position, rotation, flags, selected metadata and equipment into an immutable
 * string map, one map per call. Equipment is cached per slot, so an item is Base64-serialized
 * again only when it differs from the last sample. The caches live on the instance, so one
 * instance should serve one recorded player.
 */
package de.altavex.waxednpc;

import de.altavex.waxedcore.network.NativePackets;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

final class PlayerRecordingCapture {
    /**
     * Clone of the last item seen in each slot, used to detect changes.
     */
    private final Map<String, ItemStack> equipment = new HashMap<>();
    /**
     * Encoded form of each cached item; an empty string stands for air.
     */
    private final Map<String, String> bytes = new HashMap<>();

    Map<String, String> sample(Player player) {
        var at = player.getLocation();
        var values = new HashMap<String, String>();
        values.put("world", at.getWorld().getUID().toString());
        values.put("x", Double.toString(at.getX()));
        values.put("y", Double.toString(at.getY()));
        values.put("z", Double.toString(at.getZ()));
        values.put("yaw", Float.toString(at.getYaw()));
        values.put("pitch", Float.toString(at.getPitch()));
        values.put("body-yaw", Float.toString(player.getBodyYaw()));
        values.put("ground", Boolean.toString(player.isOnGround()));
        values.put("slot", Integer.toString(player.getInventory().getHeldItemSlot()));
        values.put("jumping", Boolean.toString(player.isJumping()));
        // Keeps only metadata indices 0, 6 and 8, written as String.valueOf of the value.
        for (var data : NativePackets.metadata(player))
            if (data.getIndex() == 0 || data.getIndex() == 6 || data.getIndex() == 8)
                values.put("meta-" + data.getIndex(), String.valueOf(data.getValue()));
        for (var entry : PacketNpc.EQUIPMENT_SLOTS.entrySet()) {
            ItemStack item = switch (entry.getKey()) {
                case "mainhand" -> player.getInventory().getItemInMainHand();
                case "offhand" -> player.getInventory().getItemInOffHand();
                case "head" -> player.getInventory().getHelmet();
                case "chest" -> player.getInventory().getChestplate();
                case "legs" -> player.getInventory().getLeggings();
                default -> player.getInventory().getBoots();
            };
            // A missing item is treated as air so comparison and encoding work the same for every
            // slot.
            if (item == null) item = new ItemStack(Material.AIR);
            // Re-serialize only when the item in this slot changed.
            if (!item.equals(equipment.get(entry.getKey()))) {
                equipment.put(entry.getKey(), item.clone());
                bytes.put(entry.getKey(), item.getType().isAir() ? ""
                        : Base64.getEncoder().encodeToString(item.serializeAsBytes()));
            }
            values.put("equipment-" + entry.getKey(), bytes.get(entry.getKey()));
        }
        // Every slot's bytes entry is set on the first sample, so no value here is null.
        return Map.copyOf(values);
    }
}
