/*
 * Carries one client action on an entity (attack, interact or swing) to Listener callbacks.
 * Everything is fixed at construction except the cancel flag, which listeners set.
 */
package de.altavex.waxedcore.network;

import org.bukkit.entity.Player;

public final class PacketInput {
  private final Player player;
  private final Kind kind;
  private final int entityId;
  private final boolean mainHand;
  private boolean cancelled;

  public enum Kind { ATTACK, INTERACT, SWING }

  @FunctionalInterface
  public interface Listener {
    void receive(PacketInput input);
  }

  PacketInput(Player player, Kind kind, int entityId, boolean mainHand) {
    this.player = player;
    this.kind = kind;
    this.entityId = entityId;
    this.mainHand = mainHand;
  }

  public Player player() { return player; }
  public Kind kind() { return kind; }
  public int entityId() { return entityId; }
  public boolean mainHand() { return mainHand; }
  /**
   * Cancelling cannot be undone; nothing resets the flag.
   */
  public void cancel() { cancelled = true; }
  public boolean cancelled() { return cancelled; }
}
