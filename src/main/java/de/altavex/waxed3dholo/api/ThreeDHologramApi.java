/*
 * Declares the operations offered on 3D holograms, each addressed by a string id: plain and
 * template-based creation, deletion and lookup, spawning and despawning, per-element edits
 * addressed by hologram id plus element id, moving, cloning, and saving and loading.
 */
package de.altavex.waxed3dholo.api;

import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;
import de.altavex.waxed3dholo.storage.StorageException;

import java.util.Collection;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;

public interface ThreeDHologramApi {

    ThreeDHologram create3DHologram(String id, Location location);

    /**
     * Only this creation variant declares StorageException, so callers that pass a model template
     * must handle it.
     */
    ThreeDHologram create3DHologram(String id, Location location, String modelTemplate)
            throws StorageException;

    boolean delete3DHologram(String id);

    Optional<ThreeDHologram> get3DHologram(String id);

    Collection<ThreeDHologram> getAll3DHolograms();


    void spawn(String id);

    void despawn(String id);

    void addElement(String hologramId, ThreeDHologramElement element);

    void removeElement(String hologramId, String elementId);

    Optional<ThreeDHologramElement> getElement(String hologramId, String elementId);


    void setScale(String hologramId, String elementId, double x, double y, double z);

    void setRotation(String hologramId, String elementId, float yaw, float pitch, float roll);

    void setOffset(String hologramId, String elementId, double x, double y, double z);

    void setMaterial(String hologramId, String elementId, Material material);


    /**
     * Unlike the element setters, teleport reports a boolean result to its caller.
     */
    boolean teleport(String hologramId, Location location);

    ThreeDHologram clone(String hologramId, String newId);


    void save();
    void load();
}
