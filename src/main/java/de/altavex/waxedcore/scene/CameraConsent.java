/*
 * Tracks which viewers allowed camera control and holds one restore action per viewer while
 * control is active. end and revoke run that action outside the lock, so it may call back into
 * this object. Because it is removed before it runs, each action runs at most once.
 */
package de.altavex.waxedcore.scene;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Explicit opt-in for scene camera control, with restoration when control ends or consent is revoked. */
public final class CameraConsent {
    private final Set<UUID> optedIn = new HashSet<>(); private final Map<UUID, Runnable> restoration = new HashMap<>();
    public synchronized void optIn(UUID viewer) { optedIn.add(viewer); }
    /**
     * Rejects viewers who have not opted in, and a second begin before end.
     */
    public synchronized void begin(UUID viewer, Runnable restore) { if (!optedIn.contains(viewer)) throw new IllegalStateException("Player has not opted in to scene camera control"); if (restoration.putIfAbsent(viewer, Objects.requireNonNull(restore)) != null) throw new IllegalStateException("Camera already controlled"); }
    public void end(UUID viewer){ Runnable restore; synchronized(this){restore=restoration.remove(viewer);} if(restore!=null) restore.run(); }
    /**
     * Dropping consent also ends any active control and runs its restore action.
     */
    public void revoke(UUID viewer){synchronized(this){optedIn.remove(viewer);}end(viewer);}
    public synchronized boolean allowed(UUID viewer){return optedIn.contains(viewer);}
}
