package de.altavex.waxedcore.scene;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** Tick-ordered timeline of scene cues that closes itself after the last cue. */
public final class SceneTimeline implements AutoCloseable {
    /** One scheduled scene step. */
    public record Cue(long tick, Runnable action) {
        /**
         * Ticks start at zero, so a negative tick is refused.
         */
        public Cue { if (tick < 0) throw new IllegalArgumentException("Negative scene tick"); Objects.requireNonNull(action); }
    }
    /**
     * cursor starts at -1, so the first advance(1) moves it to 0 and runs the tick-0 cues.
     */
    private final List<Cue> cues; private final Runnable cleanup; private final Consumer<RuntimeException> errors; private int next; private double cursor=-1;
    private double speed=1; private boolean paused; private boolean closed;
    /**
     * Creates a timeline whose cleanup runs once on completion, failure or close.
     *
     * @param cues cues to run, sorted by tick
     * @param cleanup cleanup callback run at most once
     * @param errors receives failures thrown by cue actions
     */
    public SceneTimeline(List<Cue> cues, Runnable cleanup, Consumer<RuntimeException> errors) { this.cues = cues.stream().sorted(java.util.Comparator.comparingLong(Cue::tick)).toList(); this.cleanup=cleanup; this.errors=errors; }
    public synchronized void pause() { paused=true; } public synchronized void resume() { paused=false; }
    public synchronized void speed(double speed) { if(!Double.isFinite(speed)||speed<=0||speed>16) throw new IllegalArgumentException("Scene speed must be > 0 and <= 16"); this.speed=speed; }
    /** Advances by whole ticks scaled by the timeline speed and runs every cue that has come due. */
    public synchronized void advance(long ticks) {
        // While paused or closed the cursor stays put, so no time is skipped or caught up
        // afterwards.
        if(ticks<0) throw new IllegalArgumentException("Negative time"); if(closed||paused) return;
        // At speed 0.5, two advance(1) calls move the cursor by one tick.
        cursor += ticks*speed;
        // Cues on the same tick run in list order because the sort is stable. A failing cue closes
        // the timeline before errors receives it.
        try { while(!closed && next<cues.size() && cues.get(next).tick()<=cursor) { var cue=cues.get(next++); cue.action().run(); } if(next==cues.size()) close(); }
        catch(RuntimeException e) { try { close(); } catch(RuntimeException cleanupFailure) { e.addSuppressed(cleanupFailure);} errors.accept(e); }
    }
    public synchronized boolean closed() { return closed; }
    /**
     * closed is set before cleanup runs, so a cleanup that calls close again does nothing.
     */
    @Override public synchronized void close() { if(closed) return; closed=true; cleanup.run(); }
}
