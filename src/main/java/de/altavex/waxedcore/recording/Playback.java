/*
 * Plays a Recording forward on a tick clock. Each advance call turns the elapsed ticks into a
 * cursor move scaled by speed, gathers the events the cursor crosses, and returns a Frame with the
 * state at the new cursor. Speed, loop, pause and stop are changed between calls, and every method
 * shares one lock.
 */
package de.altavex.waxedcore.recording;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Playback {
    /**
     * The compact constructor copies the snapshot and events, so callers may reuse or clear the
     * collections they pass in.
     */
    public record Frame(Map<String, String> snapshot, List<Recording.Event> events, boolean ended) {
        public Frame { snapshot = Map.copyOf(snapshot); events = List.copyOf(events); }
    }
    /**
     * cursor runs from 0 up to duration + 1 within one pass, and initial stays true until the
     * events at tick 0 have been handed out.
     */
    private final Recording recording; private double cursor, speed = 1D; private boolean paused, loop, ended, initial = true;
    public Playback(Recording recording) { this.recording = recording; }
    public synchronized void speed(double value) { if (!Double.isFinite(value) || value <= 0 || value > 16D) throw new IllegalArgumentException("Playback speed must be > 0 and <= 16"); speed = value; }
    public synchronized void loop(boolean value) { loop = value; }
    public synchronized void pause() { paused = true; }
    public synchronized void resume() { paused = false; }
    public synchronized void stop() { ended = true; }
    /** Moves the cursor by elapsedTicks scaled by speed and collects every event passed on the way. */
    public synchronized Frame advance(long elapsedTicks) {
        if (elapsedTicks < 0 || elapsedTicks > 12_000) throw new IllegalArgumentException("Advance must be 0..12000 ticks");
        // While paused or stopped, the cursor stays put and the frame carries the current state
        // with no events.
        if (paused || ended) return new Frame(recording.at((long)cursor), List.of(), ended);
        List<Recording.Event> events = new ArrayList<>(); if (initial) { collect(-1, 0, events); initial = false; }
        // period is duration + 1 so the last tick gets a full step. Example: duration 100, speed 2
        // and 10 elapsed ticks give 20 ticks of movement.
        double remaining = elapsedTicks * speed, period = recording.duration() + 1;
        while (remaining > 0 && !ended) {
            double step = Math.min(period - cursor, remaining); collect(cursor, Math.min(recording.duration(), cursor + step), events); cursor += step; remaining -= step;
            if (cursor < period) continue;
            // collect excludes its lower bound, so after wrapping to 0 the tick-0 events must be
            // gathered again with -1 as the start.
            if (loop) { cursor = 0; collect(-1, 0, events); } else { cursor = recording.duration(); ended = true; }
        }
        return new Frame(recording.at(Math.min(recording.duration(), (long)cursor)), events, ended);
    }
    private void collect(double from, double through, List<Recording.Event> events) {
        // The binary search finds the first event with a tick above from, and events are sorted by
        // tick, so the range taken is (from, through]. Example: from -1 through 0 takes only the
        // tick-0 events.
        int low=0, high=recording.events().size(); while (low<high) { int middle=(low+high)>>>1; if (recording.events().get(middle).tick() <= from) low = middle+1; else high=middle; }
        for (int i=low; i<recording.events().size() && recording.events().get(i).tick()<=through; i++) events.add(recording.events().get(i));
    }
}
