/*
 * Converts a Recording to and from the nested maps and lists handled by AsyncYamlStore, under the
 * keys start, duration, deltas, events and seek-points. Decoding rebuilds each part and passes
 * them to the Recording constructor, which repeats its order and range checks. A malformed input
 * fails there or on a cast.
 */
package de.altavex.waxedcore.recording;

import de.altavex.waxedcore.persistence.AsyncYamlStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class RecordingCodec implements AsyncYamlStore.Codec<Recording> {
    /**
     * Removed-key sets and the seek-point map are written as lists, each seek point becoming a
     * tick/state entry.
     */
    @Override public Map<String,Object> encode(Recording r) { return Map.of("start",r.start(),"duration",r.duration(),"deltas",r.deltas().stream().map(d -> Map.of("tick",d.tick(),"changed",d.changed(),"removed",List.copyOf(d.removed()))).toList(),"events",r.events().stream().map(e -> Map.of("tick",e.tick(),"type",e.type(),"data",e.data())).toList(),"seek-points",r.seekPoints().entrySet().stream().map(e -> Map.of("tick",e.getKey(),"state",e.getValue())).toList()); }
    /**
     * Every value becomes text through String.valueOf, so a number stored as a value reads back as
     * its string form.
     */
    @SuppressWarnings("unchecked") static Map<String,String> strings(Object o){ Map<String,String> r=new HashMap<>(); AsyncYamlStore.map(o).forEach((k,v)->r.put(k,String.valueOf(v))); return r; }
    @SuppressWarnings("unchecked") @Override public Recording decode(Map<String,Object> m) { List<Recording.Delta> deltas=new ArrayList<>(); List<Recording.Event> events=new ArrayList<>(); TreeMap<Long,Map<String,String>> seeks=new TreeMap<>();
        // Ticks are read through Number, so any numeric type the store yields is accepted.
        for(Object o:(List<?>)m.get("deltas")){Map<String,Object>d=AsyncYamlStore.map(o);deltas.add(new Recording.Delta(((Number)d.get("tick")).longValue(),strings(d.get("changed")),new HashSet<>(((List<?>)d.get("removed")).stream().map(String::valueOf).toList())));}
        for(Object o:(List<?>)m.get("events")){Map<String,Object>e=AsyncYamlStore.map(o);events.add(new Recording.Event(((Number)e.get("tick")).longValue(),String.valueOf(e.get("type")),strings(e.get("data"))));}
        for(Object o:(List<?>)m.get("seek-points")){Map<String,Object>e=AsyncYamlStore.map(o);seeks.put(((Number)e.get("tick")).longValue(),strings(e.get("state")));}
        return new Recording(strings(m.get("start")),((Number)m.get("duration")).longValue(),deltas,events,seeks); }
}
