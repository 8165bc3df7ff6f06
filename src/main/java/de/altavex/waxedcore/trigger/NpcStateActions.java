package de.altavex.waxedcore.trigger;

import org.bukkit.entity.Player;

/** Bridge for validating and applying NPC states. */
public interface NpcStateActions {
  /**
   * Checks a state for an NPC id, and separately applies it for one viewer.
   */
  void validate(String id, String state); void set(Player viewer, String id, String state);
}
