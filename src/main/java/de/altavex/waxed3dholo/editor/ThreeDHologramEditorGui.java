/*
 * Builds and runs a chest-style editor for 3D holograms: a paged list of a hologram's elements and
 * a detail screen for one element. Each screen's InventoryHolder carries the hologram id, plus the
 * page or the element id, and the click handlers use it to look the live objects up again from
 * ThreeDHologramManager. Edits change the element in place, mark the hologram dirty and ask the
 * manager's renderer to refresh the affected displays. Free-form values are typed in chat: the
 * inventory is closed, ChatInputManager collects a line, and its callback applies the value and
 * reopens the element screen.
 */
package de.altavex.waxed3dholo.editor;

import de.altavex.waxed3dholo.ThreeDHologramManager;
import de.altavex.waxed3dholo.model.DisplayDistance;
import de.altavex.waxed3dholo.model.ElementType;
import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxedcore.bukkit.WaxedPermissions;
import de.altavex.waxedcore.module.ModulePlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Display;
import org.bukkit.entity.ItemDisplay;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class ThreeDHologramEditorGui implements Listener {

    /**
     * Number of element icons per list page: slots 0 to 35, the first four rows of the 54-slot
     * list, leaving slots 45 to 53 for controls.
     */
    private static final int PAGE_SIZE = 36;

    private final ModulePlugin plugin;
    private final ThreeDHologramManager manager;
    private final ChatInputManager chatInputManager;

    public ThreeDHologramEditorGui(ModulePlugin plugin,
                                   ThreeDHologramManager manager, ChatInputManager chatInputManager) {
        this.plugin = plugin;
        this.manager = manager;
        this.chatInputManager = chatInputManager;
    }

    public void open(Player player, ThreeDHologram hologram) {
        openList(player, hologram, 0);
    }

    /**
     * Pages are cut from the element map's values in iteration order, so handleListClick must see
     * the same order to map a slot back to its element. Example with 80 elements: page 1 starts at
     * 36, shows elements 36 to 71 and gets a next arrow because 72 is below 80; page 2 shows 72 to
     * 79 and gets none.
     */
    private void openList(Player player, ThreeDHologram hologram, int page) {
        EditorHolders.ListHolder holder = new EditorHolders.ListHolder(hologram.getId(), page);
        Inventory inventory = Bukkit.createInventory(holder, 54, "Holo3D: " + hologram.getId());
        // The holder keeps a reference to its own inventory, so it must be set before the
        // inventory is opened.
        holder.setInventory(inventory);

        List<ThreeDHologramElement> elements = new ArrayList<>(hologram.getElements().values());
        int start = page * PAGE_SIZE;
        for (int i = 0; i < PAGE_SIZE && start + i < elements.size(); i++) {
            inventory.setItem(i, elementIcon(elements.get(start + i)));
        }

        if (page > 0) {
            inventory.setItem(45, named(Material.ARROW, "§ePrevious Page"));
        }
        if (start + PAGE_SIZE < elements.size()) {
            inventory.setItem(53, named(Material.ARROW, "§eNext Page"));
        }
        inventory.setItem(48, named(Material.LIME_DYE, "§aAdd Element"));
        inventory.setItem(49, named(Material.PAPER, "§bSave", "§7Persists this hologram to disk now."));
        inventory.setItem(50, named(Material.BOOK, "§9Info", "§7Elements: " + elements.size()));
        inventory.setItem(52, named(Material.RED_DYE, "§cShift-click an element to delete it"));

        player.openInventory(inventory);
        playClickSound(player);
    }

    /**
     * The 45-slot detail screen, whose fixed slots must match the switch in handleElementClick.
     * Slot 10 edits the text for TEXT elements and the material for every other type, and slot 23
     * exists only for ITEM elements.
     */
    private void openElement(Player player, ThreeDHologram hologram, ThreeDHologramElement element) {
        EditorHolders.ElementHolder holder = new EditorHolders.ElementHolder(hologram.getId(), element.getId());
        Inventory inventory = Bukkit.createInventory(holder, 45, "Holo3D: " + element.getId());
        holder.setInventory(inventory);

        inventory.setItem(4, elementIcon(element));
        if (element.getType() == ElementType.TEXT) {
            inventory.setItem(10, named(Material.NAME_TAG, "§eEdit Text", "§7Current: " + element.getText()));
        } else {
            inventory.setItem(10, named(Material.IRON_BLOCK, "§eChange Material", "§7Current: " + element.getMaterial().name()));
        }

        inventory.setItem(11, named(Material.COMPASS, "§eOffset",
                "§7" + element.getOffsetX() + ", " + element.getOffsetY() + ", " + element.getOffsetZ()));
        inventory.setItem(12, named(Material.SCAFFOLDING, "§eScale",
                "§7" + element.getScaleX() + ", " + element.getScaleY() + ", " + element.getScaleZ()));
        inventory.setItem(13, named(Material.ENDER_EYE, "§eRotation",
                "§7yaw " + element.getYaw() + ", pitch " + element.getPitch() + ", roll " + element.getRoll()));

        inventory.setItem(14, named(Material.ARMOR_STAND, "§eBillboard: " + element.getBillboard().name(),
                "§7Click to cycle"));
        inventory.setItem(15, named(element.isGlow() ? Material.GLOWSTONE_DUST : Material.GUNPOWDER,
                "§eGlow: " + element.isGlow(), "§7Click to toggle, shift-click to set a hex color"));

        // The element stores its view range as a multiplier, so DisplayDistance converts it back
        // to blocks here; the second line shows the hologram's own range.
        inventory.setItem(19, named(Material.SPYGLASS, "§eView Distance",
                "§7" + DisplayDistance.blocks(element.getViewRange()) + " blocks",
                "§7Model limit: " + hologram.getViewRange() + " blocks"));
        inventory.setItem(20, named(Material.BLACK_DYE, "§eShadow Radius", "§7" + element.getShadowRadius()));
        inventory.setItem(21, named(Material.GRAY_DYE, "§eShadow Strength", "§7" + element.getShadowStrength()));
        inventory.setItem(22, named(Material.CLOCK, "§eInterpolation Duration (ticks)", "§7" + element.getInterpolationDuration()));

        if (element.getType() == ElementType.ITEM) {
            inventory.setItem(23, named(Material.ITEM_FRAME, "§eItem Transform: " + element.getItemTransform().name(),
                    "§7Click to cycle"));
        }

        inventory.setItem(28, named(Material.CYAN_DYE, "§bDuplicate Element"));
        inventory.setItem(29, named(Material.BARRIER, "§cDelete Element"));
        inventory.setItem(30, named(Material.OAK_SAPLING, "§aReset Transform"));
        inventory.setItem(40, named(Material.ARROW, "§7Back"));

        player.openInventory(inventory);
        playClickSound(player);
    }

    /**
     * TEXT elements and elements whose material is air fall back to a paper icon, because an air
     * stack has no item meta to carry the name and lore.
     */
    private ItemStack elementIcon(ThreeDHologramElement element) {
        Material iconMaterial = element.getType() == ElementType.TEXT || element.getMaterial().isAir() ? Material.PAPER : element.getMaterial();
        ItemStack item = new ItemStack(iconMaterial);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(plain("§e" + element.getId()));
        List<Component> lore = List.of(
                "§7Type: " + element.getType(),
                "§7Offset: " + element.getOffsetX() + ", " + element.getOffsetY() + ", " + element.getOffsetZ(),
                "§7Scale: " + element.getScaleX() + ", " + element.getScaleY() + ", " + element.getScaleZ(),
                "§7Billboard: " + element.getBillboard(),
                "§7Glow: " + element.isGlow()).stream()
                .map(ThreeDHologramEditorGui::plain)
                .toList();
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Parses section-sign colour codes and turns italics off, since Minecraft renders custom item
     * names and lore in italics by default.
     */
    private static Component plain(String legacy) {
        return LegacyComponentSerializer.legacySection().deserialize(legacy)
                .decoration(TextDecoration.ITALIC, false);
    }

    /**
     * Lore is set only when at least one line is given, so plain buttons keep no lore at all.
     */
    private ItemStack named(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(plain(name));
        if (lore.length > 0) {
            meta.lore(Arrays.stream(lore)
                    .map(ThreeDHologramEditorGui::plain)
                    .toList());
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Cancels every drag that touches one of the editor inventories, so items cannot be spread
     * into or out of the GUI.
     */
    @EventHandler
    public void onDrag(InventoryDragEvent event) {
        if (event.getInventory().getHolder() instanceof EditorHolders.ListHolder
                || event.getInventory().getHolder() instanceof EditorHolders.ElementHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * Only clicks in the player's top inventory reach the handlers. Editor clicks are cancelled
     * before the permission check, so a player without the "edit" models permission or
     * hologramplugin.3dholo still cannot move items, but nothing else happens.
     */
    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getClickedInventory() == null) {
            return;
        }
        InventoryHolder rawHolder = event.getInventory().getHolder();
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }
        if (rawHolder instanceof EditorHolders.ListHolder || rawHolder instanceof EditorHolders.ElementHolder) {
            event.setCancelled(true);
            if (!(WaxedPermissions.models(player, "edit") || player.hasPermission("hologramplugin.3dholo"))) {
                return;
            }
            // Only clicks inside the editor's top inventory are handled
            if (event.getRawSlot() < 0 || event.getRawSlot() >= event.getView().getTopInventory().getSize()) {
                return;
            }
        }

        if (rawHolder instanceof EditorHolders.ListHolder holder) {
            event.setCancelled(true);
            handleListClick(player, holder, event);
            return;
        }
        if (rawHolder instanceof EditorHolders.ElementHolder holder) {
            event.setCancelled(true);
            handleElementClick(player, holder, event);
        }
    }

    /**
     * Re-reads the hologram by the id stored in the holder; if it has been removed meanwhile, the
     * inventory just closes.
     */
    private void handleListClick(Player player, EditorHolders.ListHolder holder, InventoryClickEvent event) {
        ThreeDHologram hologram = manager.get(holder.hologramId).orElse(null);
        if (hologram == null) {
            player.closeInventory();
            return;
        }

        int slot = event.getRawSlot();
        if (slot == 45 && holder.page > 0) {
            openList(player, hologram, holder.page - 1);
            return;
        }
        // Same page test as in openList, so the next arrow only works when a following page has
        // elements.
        if (slot == 53 && (holder.page + 1) * PAGE_SIZE < hologram.getElements().size()) {
            openList(player, hologram, holder.page + 1);
            return;
        }
        // Adds a stone BLOCK element and opens its editor. Its id is "element_" plus the current
        // milliseconds modulo 100000, for example "element_12345". The element limit from the
        // manager config is checked before anything is added.
        if (slot == 48) {
            String id = "element_" + (System.currentTimeMillis() % 100000);
            if (hologram.getElements().size() >= manager.config().maxElementsPerHologram()) {
                player.sendMessage("§8[§6Waxed3DHolo§8] §cElement limit reached for this hologram.");
                return;
            }
            ThreeDHologramElement element = new ThreeDHologramElement(id, ElementType.BLOCK, Material.STONE);
            hologram.addElement(element);
            hologram.markDirty();
            // Renders the new element at once, so it is visible before any further edits.
            manager.renderer().updateAppearance(hologram, element);
            openElement(player, hologram, element);
            return;
        }
        if (slot == 49) {
            // Calls manager.saveAll(), which is not limited to the hologram shown.
            manager.saveAll();
            player.sendMessage("§8[§6Waxed3DHolo§8] §aSaved.");
            return;
        }

        // Icon slots are 0 to 35 and hold an item only where an element was drawn. The index check
        // guards against the element list having shrunk since the page was drawn.
        if (slot < PAGE_SIZE && event.getCurrentItem() != null && event.getCurrentItem().getType() != Material.AIR) {
            int index = holder.page * PAGE_SIZE + slot;
            List<ThreeDHologramElement> elements = new ArrayList<>(hologram.getElements().values());
            if (index >= elements.size()) {
                return;
            }
            ThreeDHologramElement element = elements.get(index);
            // Shift-click deletes: the element leaves the model first, then its display entity is
            // despawned, and the same page is redrawn.
            if (event.isShiftClick()) {
                hologram.removeElement(element.getId());
                manager.renderer().despawnElement(hologram.getId(), element.getId());
                openList(player, hologram, holder.page);
                return;
            }
            openElement(player, hologram, element);
        }
    }

    /**
     * Both the hologram and the element are looked up again by id on each click. If the element
     * was deleted meanwhile, for example from the list or another editor, the player falls back to
     * list page 0.
     */
    private void handleElementClick(Player player, EditorHolders.ElementHolder holder, InventoryClickEvent event) {
        ThreeDHologram hologram = manager.get(holder.hologramId).orElse(null);
        if (hologram == null) {
            player.closeInventory();
            return;
        }
        ThreeDHologramElement element = hologram.getElements().get(holder.elementId);
        if (element == null) {
            openList(player, hologram, 0);
            return;
        }
        int slot = event.getRawSlot();
        switch (slot) {
            // Each chat prompt closes the inventory first, so the player can type; every callback
            // reopens this element's screen, whether or not the input was accepted.
            case 10 -> {
                if (element.getType() == ElementType.TEXT) {
                    player.closeInventory();
                    chatInputManager.prompt(player, "Enter the new text (MiniMessage supported):",
                            input -> {
                                element.setText(input);
                                hologram.markDirty();
                                manager.renderer().updateAppearance(hologram, element);
                                openElement(player, hologram, element);
                            });
                } else {
                    player.closeInventory();
                    chatInputManager.prompt(player, "Enter the new material name:",
                            input -> {
                                // The input is upper-cased before lookup, so "stone" resolves to
                                // STONE; an unknown name only sends a message.
                                Material material = Material.matchMaterial(input.toUpperCase(Locale.ROOT));
                                if (material == null) {
                                    player.sendMessage("§8[§6Waxed3DHolo§8] §cUnknown material.");
                                } else {
                                    element.setMaterial(material);
                                    hologram.markDirty();
                                    manager.renderer().updateAppearance(hologram, element);
                                }
                                openElement(player, hologram, element);
                            });
                }
            }
            // Offset, scale and rotation share parseTriple; invalid input leaves the element
            // unchanged and only reopens the screen.
            case 11 -> {
                player.closeInventory();
                chatInputManager.prompt(player, "Enter offset as 'x y z':",
                        input -> {
                            double[] values = parseTriple(input);
                            if (values != null) {
                                element.setOffset(values[0], values[1], values[2]);
                                hologram.markDirty();
                                manager.renderer().updateTransform(hologram, element);
                            }
                            openElement(player, hologram, element);
                        });
            }
            case 12 -> {
                player.closeInventory();
                chatInputManager.prompt(player, "Enter scale as 'x y z':",
                        input -> {
                            double[] values = parseTriple(input);
                            if (values != null) {
                                element.setScale(values[0], values[1], values[2]);
                                hologram.markDirty();
                                manager.renderer().updateTransform(hologram, element);
                            }
                            openElement(player, hologram, element);
                        });
            }
            case 13 -> {
                player.closeInventory();
                chatInputManager.prompt(player, "Enter rotation as 'yaw pitch roll':",
                        input -> {
                            double[] values = parseTriple(input);
                            if (values != null) {
                                // Rotation is kept as floats, so the parsed doubles are narrowed
                                // here.
                                element.setRotation((float) values[0], (float) values[1], (float) values[2]);
                                hologram.markDirty();
                                manager.renderer().updateTransform(hologram, element);
                            }
                            openElement(player, hologram, element);
                        });
            }
            // Cycles to the next billboard constant in declaration order, and the modulo wraps the
            // last constant back to the first.
            case 14 -> {
                var values = Display.Billboard.values();
                int next = (element.getBillboard().ordinal() + 1) % values.length;
                element.setBillboard(values[next]);
                hologram.markDirty();
                manager.renderer().updateTransform(hologram, element);
                openElement(player, hologram, element);
            }
            case 15 -> {
                // Shift-click asks for a colour, while a plain click only flips glow on or off.
                if (event.isShiftClick()) {
                    player.closeInventory();
                    chatInputManager.prompt(player, "Enter a glow hex color (e.g. #FF0000) or 'none':",
                            input -> {
                                if (input.equalsIgnoreCase("none")) {
                                    element.setGlowColor(null);
                                } else {
                                    try {
                                        // "#FF0000" becomes "FF0000" and then 16711680, passed to
                                        // Color.fromRGB. The catch covers both a bad hex string,
                                        // because NumberFormatException extends
                                        // IllegalArgumentException, and a value above 0xFFFFFF,
                                        // which fromRGB rejects.
                                        element.setGlowColor(Color.fromRGB(Integer.parseInt(input.replace("#", ""), 16)));
                                    } catch (IllegalArgumentException ex) {
                                        player.sendMessage("§8[§6Waxed3DHolo§8] §cInvalid hex color.");
                                    }
                                }
                                hologram.markDirty();
                                manager.renderer().updateTransform(hologram, element);
                                openElement(player, hologram, element);
                            });
                } else {
                    element.setGlow(!element.isGlow());
                    hologram.markDirty();
                    manager.renderer().updateTransform(hologram, element);
                    openElement(player, hologram, element);
                }
            }
            // The player enters blocks and the element stores the DisplayDistance multiplier. The
            // whole hologram's view distance is refreshed, not just this element.
            case 19 -> promptFloat(player, hologram, element, "view distance in blocks (1-1024)",
                    (e, v) -> {
                        e.setViewRange(DisplayDistance.multiplier(v));
                        hologram.markDirty();
                        manager.renderer().updateViewDistance(hologram);
                    });
            case 20 -> promptFloat(player, hologram, element, "shadow radius",
                    (e, v) -> {
                        e.setShadowRadius(v);
                        hologram.markDirty();
                        manager.renderer().updateTransform(hologram, e);
                    });
            case 21 -> promptFloat(player, hologram, element, "shadow strength",
                    (e, v) -> {
                        e.setShadowStrength(v);
                        hologram.markDirty();
                        manager.renderer().updateTransform(hologram, e);
                    });
            case 22 -> promptFloat(player, hologram, element, "interpolation duration in ticks",
                    (e, v) -> {
                        // promptFloat has already rejected fractions for this label, so the cast
                        // loses nothing; for example 20.0 becomes 20.
                        e.setInterpolationDuration((int) v);
                        hologram.markDirty();
                        manager.renderer().updateTransform(hologram, e);
                    });
            // Slot 23 is only filled for ITEM elements; clicks on the empty slot for other types
            // are ignored here.
            case 23 -> {
                if (element.getType() != ElementType.ITEM) {
                    return;
                }
                var values = ItemDisplay.ItemDisplayTransform.values();
                int next = (element.getItemTransform().ordinal() + 1) % values.length;
                element.setItemTransform(values[next]);
                hologram.markDirty();
                manager.renderer().updateAppearance(hologram, element);
                openElement(player, hologram, element);
            }
            case 28 -> {
                // The copy's id is the source id, "_copy_" and the first eight characters of a
                // random UUID, for example "base_copy_1a2b3c4d"; the element limit is checked
                // before the copy is made.
                String newId = element.getId() + "_copy_" + UUID.randomUUID().toString().substring(0, 8);
                if (hologram.getElements().size() >= manager.config().maxElementsPerHologram()) {
                    player.sendMessage("§8[§6Waxed3DHolo§8] §cElement limit reached for this hologram.");
                    return;
                }
                ThreeDHologramElement copy = element.copy(newId);
                hologram.addElement(copy);
                manager.renderer().updateAppearance(hologram, copy);
                openElement(player, hologram, copy);
            }
            // Removes the element from the model, despawns its display entity and returns to the
            // first list page.
            case 29 -> {
                hologram.removeElement(element.getId());
                manager.renderer().despawnElement(hologram.getId(), element.getId());
                openList(player, hologram, 0);
            }
            // Restores the neutral transform: offset 0, scale 1 on every axis and no rotation.
            case 30 -> {
                element.setOffset(0, 0, 0);
                element.setScale(1, 1, 1);
                element.setRotation(0, 0, 0);
                hologram.markDirty();
                manager.renderer().updateTransform(hologram, element);
                openElement(player, hologram, element);
            }
            case 40 -> openList(player, hologram, 0);
            default -> { }
        }
    }

    /**
     * Parses one float from chat, rejects NaN and infinities, then applies the per-field range
     * before calling the setter. Any rejection takes the same "Invalid number" path, and the
     * element screen reopens either way.
     */
    private void promptFloat(Player player, ThreeDHologram hologram, ThreeDHologramElement element,
                             String label, FloatSetter setter) {
        player.closeInventory();
        chatInputManager.prompt(player, "Enter " + label + ":", input -> {
            try {
                float value = Float.parseFloat(input.trim());
                if (!Float.isFinite(value)) {
                    throw new NumberFormatException();
                }
                // Per-field range checks, keyed by the prompt label
                if (label.equals("shadow radius") && (value < 0 || value > 64)
                        || label.equals("shadow strength") && (value < 0 || value > 1)
                        || label.equals("view distance in blocks (1-1024)") && (value < 1 || value > 1024)
                        || label.equals("interpolation duration in ticks") && (value < 0 || value > 1200 || value != Math.floor(value))) {
                    throw new NumberFormatException();
                }
                setter.apply(element, value);
            } catch (NumberFormatException ex) {
                player.sendMessage("§8[§6Waxed3DHolo§8] §cInvalid number.");
            }
            openElement(player, hologram, element);
        });
    }

    /**
     * Callback that stores an already validated value on the element and triggers the matching
     * refresh.
     */
    private interface FloatSetter {
        void apply(ThreeDHologramElement element, float value);
    }

    /**
     * Needs exactly three whitespace-separated finite numbers: "1 2.5 -3" gives {1, 2.5, -3},
     * while "1,2,3" is one part and "NaN 0 0" is not finite, so both give null. Callers treat null
     * as "no change".
     */
    private double[] parseTriple(String input) {
        String[] parts = input.trim().split("\\s+");
        if (parts.length != 3) {
            return null;
        }
        try {
            double[] values = {Double.parseDouble(parts[0]), Double.parseDouble(parts[1]), Double.parseDouble(parts[2])};
            for (double value : values) {
                if (!Double.isFinite(value)) {
                    return null;
                }
            }
            return values;
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    /**
     * Plays a quiet click at normal pitch, and only when the editorClickSounds config option is
     * on.
     */
    private void playClickSound(Player player) {
        if (manager.config().editorClickSounds()) {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.5f, 1.0f);
        }
    }
}
