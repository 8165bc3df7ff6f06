/*
 * Decides for each viewer and sample whether a zone trigger fires, keeping each viewer's last
 * membership, last fire tick and whether it has ever fired. Callers sample with a position or with
 * a precomputed membership; `forget` drops a viewer, who then starts again as outside and never
 * fired.
 */
package de.altavex.waxedcore.trigger;

import de.altavex.waxedcore.condition.ConditionEngine;
import de.altavex.waxedcore.interaction.InteractionZone;
import de.altavex.waxedcore.transform.Vec3;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Tracks per-viewer zone membership and fires according to mode, cooldown, once and conditions. */
public final class SpatialTrigger {
  public enum Mode { ENTER, LEAVE, WHILE_INSIDE }
  private record Viewer(boolean inside, long lastFire, boolean fired) {}

  private final InteractionZone zone; private final Mode mode; private final long cooldown; private final boolean once;
  private final ConditionEngine engine; private final List<ConditionEngine.Condition> conditions;
  private final Map<UUID, Viewer> viewers = new HashMap<>();

  public SpatialTrigger(InteractionZone zone, Mode mode, long cooldown, boolean once, ConditionEngine engine,
                        List<ConditionEngine.Condition> conditions) {
    if (cooldown < 0) throw new IllegalArgumentException("Negative trigger cooldown");
    this.zone = zone; this.mode = mode; this.cooldown = cooldown; this.once = once; this.engine = engine;
    this.conditions = List.copyOf(conditions); conditions.forEach(engine::validate);
  }

  public synchronized boolean sample(UUID viewer, Vec3 position, long tick, ConditionEngine.Context context) {
    return sampleMembership(viewer, zone.contains(position), tick, context);
  }

  /** Samples an already computed zone membership for the viewer. */
  public synchronized boolean sampleMembership(UUID viewer, boolean inside, long tick,
                                              ConditionEngine.Context context) {
    // An unseen viewer counts as outside, so in ENTER mode the first inside sample can fire.
    Viewer previous = viewers.getOrDefault(viewer, new Viewer(false, 0, false));
    boolean matches = switch (mode) {
      case ENTER -> inside && !previous.inside();
      case LEAVE -> !inside && previous.inside();
      case WHILE_INSIDE -> inside;
    };
    // Cooldown applies only after a first fire, and conditions are evaluated last, so they are
    // skipped when an earlier check fails; with WHILE_INSIDE and cooldown 20, a fire at tick 100
    // blocks tick 110 and allows tick 120.
    boolean fire = matches && (!once || !previous.fired())
      && (!previous.fired() || tick - previous.lastFire() >= cooldown)
      && engine.all(conditions, context);
    // Membership is stored even when nothing fires, so an ENTER blocked by cooldown or conditions
    // is not retried until the viewer leaves and enters again.
    viewers.put(viewer, new Viewer(inside, fire ? tick : previous.lastFire(), previous.fired() || fire)); return fire;
  }

  public synchronized void forget(UUID viewer) { viewers.remove(viewer); }
}
