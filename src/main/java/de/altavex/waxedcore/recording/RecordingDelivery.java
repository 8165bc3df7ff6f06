/*
 * Buffers playback output for one viewer. Only the newest frame's snapshot and ended flag are
 * kept, while events from every offered frame pile up until polled, up to 1024 in total.
 */
package de.altavex.waxedcore.recording;

import java.util.ArrayList;
import java.util.List;

/** Bounded per-viewer latest-state queue with complete event retention. */
public final class RecordingDelivery {
    private Playback.Frame latest; private final List<Recording.Event> events = new ArrayList<>(); private boolean closed;
    /**
     * Overflow throws before anything is stored.
     */
    public synchronized void offer(Playback.Frame frame) { if (closed) return; if (events.size()+frame.events().size()>1024) throw new IllegalStateException("Recording viewer event queue exceeded 1024 events"); latest = frame; events.addAll(frame.events()); }
    /**
     * Frame copies the event list, so clearing the buffer afterwards leaves the returned frame
     * intact.
     */
    public synchronized Playback.Frame poll() { if (closed || latest == null) return null; var result = new Playback.Frame(latest.snapshot(), events, latest.ended()); events.clear(); latest=null; return result; }
    public synchronized void close() { closed=true; events.clear(); latest=null; }
}
