// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * An item: material, amount, meta (display name, lore, flags, glint) and enchantments with their
 * levels. The byte form is this class's own: a header, then each field in turn.
 */
public class ItemStack implements Cloneable {
    private static final String HEADER = "waxed-stand-in-item";
    private static final int VERSION = 2;

    private Material type;
    private int amount;
    private StackMeta meta;
    private final Map<Enchantment, Integer> enchantments = new LinkedHashMap<>();

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "type");
        this.amount = amount;
    }

    /** An empty slot: air, amount 0. */
    public static ItemStack empty() {
        return new ItemStack(Material.AIR, 0);
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    /** Air or nothing left. */
    public boolean isEmpty() { return type.isAir() || amount <= 0; }

    /** A copy of the meta, or null for air; changes apply through setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? new StackMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (itemMeta == null) {
            meta = null;
            return true;
        }
        if (!(itemMeta instanceof StackMeta value) || type.isAir()) return false;
        meta = value.isEmpty() ? null : value.clone();
        return true;
    }

    /** The enchantments and their levels (read-only view). */
    public Map<Enchantment, Integer> getEnchantments() { return Collections.unmodifiableMap(enchantments); }

    /** The enchantment's level, 0 when the item does not have it. */
    public int getEnchantmentLevel(Enchantment enchantment) { return enchantments.getOrDefault(enchantment, 0); }

    /** Adds the enchantment at any level, without checking that it fits the item. */
    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        // Bukkit stores enchantments in the item meta and adds none to air; this stub keeps them
        // in a separate map, and does so for air too.
        enchantments.put(Objects.requireNonNull(enchantment, "enchantment"), level);
    }

    /**
     * Paper writes the item's own data format instead, so bytes from a real server do not load
     * here, and these do not load there.
     */
    public byte[] serializeAsBytes() {
        if (isEmpty()) throw new IllegalArgumentException("Cannot serialize an empty item");
        var bytes = new ByteArrayOutputStream();
        try (var out = new DataOutputStream(bytes)) {
            out.writeUTF(HEADER);
            out.writeInt(VERSION);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(meta != null);
            if (meta != null) {
                writeComponent(out, meta.name);
                out.writeInt(meta.lore == null ? -1 : meta.lore.size());
                if (meta.lore != null) for (Component line : meta.lore) writeComponent(out, line);
                out.writeInt(meta.flags.size());
                for (ItemFlag flag : meta.flags) out.writeUTF(flag.name());
                out.writeByte(meta.glint == null ? -1 : meta.glint ? 1 : 0);
            }
            out.writeInt(enchantments.size());
            for (var entry : enchantments.entrySet()) {
                out.writeUTF(entry.getKey().getKey().toString());
                out.writeInt(entry.getValue());
            }
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    /** Reads what serializeAsBytes wrote; anything else throws IllegalArgumentException. */
    public static ItemStack deserializeBytes(byte[] data) {
        try (var in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (!HEADER.equals(in.readUTF()) || in.readInt() != VERSION)
                throw new IllegalArgumentException("Not an item in this server's byte form");
            var item = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            if (in.readBoolean()) {
                var meta = new StackMeta();
                meta.name = readComponent(in);
                int lines = in.readInt();
                if (lines >= 0) {
                    meta.lore = new ArrayList<>();
                    for (int i = 0; i < lines; i++) meta.lore.add(readComponent(in));
                }
                for (int i = in.readInt(); i > 0; i--) meta.flags.add(ItemFlag.valueOf(in.readUTF()));
                byte glint = in.readByte();
                meta.glint = glint < 0 ? null : glint == 1;
                item.meta = meta;
            }
            for (int i = in.readInt(); i > 0; i--) {
                String key = in.readUTF();
                var enchantment = Enchantment.getByKey(NamespacedKey.fromString(key));
                if (enchantment == null) throw new IllegalArgumentException("Unknown enchantment: " + key);
                item.enchantments.put(enchantment, in.readInt());
            }
            if (in.available() > 0) throw new IllegalArgumentException("Trailing bytes after item");
            return item;
        } catch (IOException broken) {
            throw new IllegalArgumentException("Broken item bytes", broken);
        }
    }

    private static void writeComponent(DataOutputStream out, Component value) throws IOException {
        out.writeBoolean(value != null);
        if (value != null) out.writeUTF(MiniMessage.miniMessage().serialize(value));
    }

    private static Component readComponent(DataInputStream in) throws IOException {
        return in.readBoolean() ? MiniMessage.miniMessage().deserialize(in.readUTF()).compact() : null;
    }

    @Override
    public ItemStack clone() {
        var copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        copy.enchantments.putAll(enchantments);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack item && type == item.type && amount == item.amount
                && Objects.equals(meta, item.meta) && enchantments.equals(item.enchantments);
    }

    @Override
    public int hashCode() { return Objects.hash(type, amount, meta, enchantments); }

    @Override
    public String toString() {
        return "ItemStack{" + type + " x " + amount + (meta == null ? "" : ", " + meta.name) + "}";
    }
}
