/*
 * Forwards each call to a ThreeDHologramManager, resolving holograms by id through its
 * Optional-returning get and doing nothing when no hologram matches. Element changes are applied
 * to the model first and then pushed to the manager's renderer. The four setters run through
 * withElement, which also marks the hologram dirty and fires a ThreeDHologramEditEvent; addElement
 * and removeElement update the renderer but do neither.
 */
package de.altavex.waxed3dholo.api;

import de.altavex.waxed3dholo.ThreeDHologramManager;
import de.altavex.waxed3dholo.event.ThreeDHologramEditEvent;
import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxed3dholo.storage.StorageException;

import java.util.Collection;
import java.util.Optional;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;

public final class ThreeDHologramApiImpl implements ThreeDHologramApi {
    private final ThreeDHologramManager manager;

    public ThreeDHologramApiImpl(ThreeDHologramManager manager) {
        this.manager = manager;
    }

    @Override public ThreeDHologram create3DHologram(String id, Location loc) {
        return manager.create(id, loc);
    }

    @Override public ThreeDHologram create3DHologram(String id, Location loc, String model) throws StorageException {
        return manager.createFromTemplate(id, loc, model);
    }

    @Override public boolean delete3DHologram(String id) {
        return manager.delete(id);
    }

    @Override public Optional<ThreeDHologram> get3DHologram(String id) {
        return manager.get(id);
    }

    @Override public Collection<ThreeDHologram> getAll3DHolograms() {
        return manager.getAll();
    }

    // ---- Spawn / despawn ----
    @Override public void spawn(String id)   { manager.get(id).ifPresent(manager.renderer()::spawn); }
    /**
     * Unknown ids are ignored in spawn and despawn, as ifPresent skips an empty Optional.
     */
    @Override public void despawn(String id) { manager.get(id).ifPresent(manager.renderer()::despawn); }

    // ---- Elements ----
    @Override public void addElement(String hid, ThreeDHologramElement e) {
        manager.get(hid).ifPresent(h -> { h.addElement(e); manager.renderer().updateAppearance(h, e); });
    }
    @Override public void removeElement(String hid, String eid) {
        // The element is removed from the model first, and then the renderer despawns it by
        // hologram id and element id.
        manager.get(hid).ifPresent(h -> { h.removeElement(eid); manager.renderer().despawnElement(hid, eid); });
    }
    @Override public Optional<ThreeDHologramElement> getElement(String hid, String eid) {
        // Returns empty both for an unknown hologram and for a missing element, since Optional.map
        // turns a null from the lookup into an empty Optional.
        return manager.get(hid).map(h -> h.getElements().get(eid));
    }

    // ---- Transform ----
    @Override public void setScale(String hid, String eid, double x, double y, double z) {
        // Transform setters call updateTransform, while setMaterial calls updateAppearance; the
        // string is the property name carried by the edit event.
        withElement(hid, eid, "scale", (h, e) -> { e.setScale(x, y, z); manager.renderer().updateTransform(h, e); });
    }
    @Override public void setRotation(String hid, String eid, float yaw, float pitch, float roll) {
        withElement(hid, eid, "rotation", (h, e) -> { e.setRotation(yaw, pitch, roll); manager.renderer().updateTransform(h, e); });
    }
    @Override public void setOffset(String hid, String eid, double x, double y, double z) {
        withElement(hid, eid, "offset", (h, e) -> { e.setOffset(x, y, z); manager.renderer().updateTransform(h, e); });
    }
    // ---- Material ----
    @Override public void setMaterial(String hid, String eid, Material material) {
        withElement(hid, eid, "material", (h, e) -> { e.setMaterial(material); manager.renderer().updateAppearance(h, e); });
    }

    // ---- Lifecycle ----
    @Override public boolean teleport(String id, Location to) { return manager.move(id, to); }
    @Override public ThreeDHologram clone(String fromId, String newId) { return manager.clone(fromId, newId); }

    @Override public void save() { manager.saveAll(); }
    @Override public void load() { manager.loadAll(); }

    /**
     * Applies an edit only when both the hologram and the element exist; a missing element ends
     * the lambda before the action runs, so nothing is marked dirty and no event fires.
     */
    private void withElement(String hid, String eid, String prop,
            BiConsumer<ThreeDHologram, ThreeDHologramElement> action) {
        manager.get(hid).ifPresent(h -> {
            ThreeDHologramElement e = h.getElements().get(eid);
            if (e == null) return;
            action.accept(h, e);
            h.markDirty();
            // The event is raised after the change and the renderer update, so listeners see the
            // new value, and prop tells them which property changed.
            Bukkit.getPluginManager().callEvent(new ThreeDHologramEditEvent(h, e, prop));
        });
    }
}
