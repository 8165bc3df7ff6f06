/*
 * Stores a key-value state timeline as a start map, per-tick deltas, events and periodic full
 * snapshots. Builder diffs successive snapshots into deltas, and at() rebuilds the state at a tick
 * from the nearest snapshot at or before it plus the deltas after it. The compact constructor
 * copies every collection and rejects unordered or out-of-range ticks, so a decoded recording gets
 * the same checks as a built one.
 */
package de.altavex.waxedcore.recording;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Immutable recording with periodic snapshots used as seek points. */
public record Recording(Map<String, String> start, long duration, List<Recording.Delta> deltas, List<Recording.Event> events, NavigableMap<Long, Map<String, String>> seekPoints) {
    /**
     * removed names keys deleted at this tick, and changed holds the new or altered values.
     */
    public record Delta(long tick, Map<String, String> changed, Set<String> removed) {
        public Delta { changed = Map.copyOf(changed); removed = Set.copyOf(removed); }
    }
    public record Event(long tick, String type, Map<String, String> data) {
        public Event { data = Map.copyOf(data); }
    }
    public Recording {
        start = Map.copyOf(start); deltas = List.copyOf(deltas); events = List.copyOf(events);
        TreeMap<Long, Map<String, String>> copy = new TreeMap<>(); seekPoints.forEach((tick, snapshot) -> copy.put(tick, Map.copyOf(snapshot))); seekPoints = Collections.unmodifiableNavigableMap(copy);
        if (duration < 0 || duration > Integer.MAX_VALUE) throw new IllegalArgumentException("Invalid recording duration");
        // Ticks may repeat but must never decrease, and each must lie in 0..duration.
        long previous = -1; for (Delta delta : deltas) { if (delta.tick() < previous || delta.tick() < 0 || delta.tick() > duration) throw new IllegalArgumentException("Unordered/out-of-range delta"); previous = delta.tick(); }
        previous = -1; for (Event event : events) { if (event.tick() < previous || event.tick() < 0 || event.tick() > duration) throw new IllegalArgumentException("Unordered/out-of-range event"); previous = event.tick(); }
        if (copy.keySet().stream().anyMatch(t -> t < 0 || t > duration)) throw new IllegalArgumentException("Invalid seek point");
    }

    /** Returns a fresh state map at the requested tick; ticks outside the recording are rejected. */
    public Map<String, String> at(long tick) {
        if (tick < 0 || tick > duration) throw new IllegalArgumentException("Seek outside recording");
        // A snapshot stored at tick t already includes the delta of t, so only deltas after its
        // key are replayed. With no snapshot, replay starts from start with from = -1, so the
        // tick-0 deltas apply.
        Map.Entry<Long, Map<String, String>> seek = seekPoints.floorEntry(tick);
        Map<String, String> state = new HashMap<>(seek == null ? start : seek.getValue());
        long from = seek == null ? -1 : seek.getKey();
        int low=0, high=deltas.size(); while (low<high) { int middle=(low+high)>>>1; if (deltas.get(middle).tick()<=from) low=middle+1; else high=middle; }
        // Removals run before additions. Example: a snapshot at 40 and a request for 55 replays
        // the deltas at ticks 41 through 55.
        for (int i=low; i<deltas.size() && deltas.get(i).tick()<=tick; i++) { Delta delta = deltas.get(i); delta.removed().forEach(state::remove); state.putAll(delta.changed()); }
        return Map.copyOf(state);
    }

    /** Bounded writer. A tick may contain at most one snapshot plus its events. */
    public static final class Builder {
        private final Map<String, String> start; private Map<String, String> previous; private final List<Delta> deltas = new ArrayList<>();
        private final List<Event> events = new ArrayList<>(); private final NavigableMap<Long, Map<String, String>> seeks = new TreeMap<>();
        /**
         * limit is the highest tick accepted, and last is the most recent sampled tick, -1 before
         * the first sample.
         */
        private final long limit, seekInterval; private long last = -1; private boolean closed;
        public Builder(Map<String, String> start, long limit, long seekInterval) {
            if (limit < 1 || seekInterval < 1) throw new IllegalArgumentException("Positive recording limits required");
            this.start = Map.copyOf(start); this.previous = this.start; this.limit = limit; this.seekInterval = seekInterval;
        }
        public synchronized void sample(long tick, Map<String, String> snapshot, List<Event> tickEvents) {
            // Ticks must strictly increase, so two samples can never share a tick.
            if (closed || tick <= last || tick < 0 || tick > limit) throw new IllegalStateException("Recording closed, out of order or duration limit reached");
            // Example diff: previous {a=1,b=2} and snapshot {a=1,b=3,c=4} give changed {b=3,c=4}
            // with no removals. A later {a=1} then gives removed {b,c}.
            Map<String, String> current = Map.copyOf(snapshot), changed = new HashMap<>(); Set<String> removed = new HashSet<>(previous.keySet()); removed.removeAll(current.keySet());
            for (Map.Entry<String, String> entry : current.entrySet()) if (!Objects.equals(previous.get(entry.getKey()), entry.getValue())) changed.put(entry.getKey(), entry.getValue());
            // This check runs before any list is touched, so a rejected call leaves the builder
            // unchanged.
            for (Event event : tickEvents) if (event.tick()!=tick) throw new IllegalArgumentException("Event must match sampled tick");
            // A tick with no change adds no delta. A full snapshot is kept whenever the tick is a
            // multiple of seekInterval, which includes tick 0.
            if (!changed.isEmpty() || !removed.isEmpty()) deltas.add(new Delta(tick, changed, removed)); events.addAll(tickEvents); if (tick % seekInterval == 0) seeks.put(tick, current); previous = current; last = tick;
        }
        /**
         * The duration is the last sampled tick, or 0 when nothing was sampled.
         */
        public synchronized Recording finish() { if (closed) throw new IllegalStateException("Recording already closed"); closed = true; return new Recording(start, Math.max(0, last), deltas, events, seeks); }
        /**
         * Clears the collected data and closes, so a later finish throws.
         */
        public synchronized void cancel() { closed = true; deltas.clear(); events.clear(); seeks.clear(); }
    }
}
