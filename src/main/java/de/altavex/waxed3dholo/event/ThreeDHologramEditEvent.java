/*
 * A Bukkit event that reports an edit by naming the hologram, the element inside it and a property
 * string. It does not implement Cancellable, so listeners are only informed. The property string
 * is stored unchanged, so its possible values are whatever the firing code passes.
 */
package de.altavex.waxed3dholo.event;

import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.model.ThreeDHologramElement;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.jetbrains.annotations.NotNull;

/**
 * Fired when a hologram element is edited.
 */
public class ThreeDHologramEditEvent extends Event {

    /**
     * Static list returned by both getHandlers and getHandlerList, as Bukkit registration expects.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    private final ThreeDHologram hologram;
    private final ThreeDHologramElement element;
    private final String property;

    public ThreeDHologramEditEvent(ThreeDHologram hologram, ThreeDHologramElement element, String property) {
        this.hologram = hologram;
        this.element = element;
        this.property = property;
    }

    public ThreeDHologram getHologram() {
        return hologram;
    }

    public ThreeDHologramElement getElement() {
        return element;
    }

    public String getProperty() {
        return property;
    }

    @Override
    public @NotNull HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
