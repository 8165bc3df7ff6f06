/*
 * Holds a scene timeline: a length in ticks and steps that each name a tick, action, target and
 * arguments. The constructor sorts steps by tick and enforces the limits, and add and remove build
 * new definitions through it. CODEC maps a definition to duration and timeline entries for
 * AsyncYamlStore.
 */
package de.altavex.waxedcore.scene;

import de.altavex.waxedcore.persistence.AsyncYamlStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public record SceneDefinition(long duration, List<SceneDefinition.Step> steps) {
    public record Step(long tick, String action, String target, List<String> arguments) {
        public Step { arguments = List.copyOf(arguments); if(tick<0) throw new IllegalArgumentException("Negative tick"); }
    }
    public SceneDefinition {
        // The sort is stable for this ordered stream, so steps that share a tick keep the order
        // they were given in.
        if(duration<1||duration>12_000) throw new IllegalArgumentException("Duration must be 1..12000 ticks"); steps = steps.stream().sorted(Comparator.comparingLong(Step::tick)).toList();
        // Every step tick must be below duration, so a duration of 100 allows ticks 0 through 99.
        if(steps.size()>2048||steps.stream().anyMatch(s->s.tick()>=duration)) throw new IllegalArgumentException("Steps must precede the scene end; limit 2048");
    }
    public SceneDefinition add(Step step){ArrayList<Step>copy=new ArrayList<>(steps);copy.add(step);return new SceneDefinition(duration,copy);}
    /**
     * The index counts positions in the tick-sorted step list.
     */
    public SceneDefinition remove(int index){ArrayList<Step>copy=new ArrayList<>(steps);if(index<0||index>=copy.size())throw new IllegalArgumentException("Invalid step number");copy.remove(index);return new SceneDefinition(duration,copy);}  
    public static final AsyncYamlStore.Codec<SceneDefinition> CODEC = new AsyncYamlStore.Codec<>() {
        @Override public Map<String,Object> encode(SceneDefinition s) { return Map.of("duration",s.duration(),"timeline",s.steps().stream().map(e -> Map.of("tick",e.tick(),"action",e.action(),"target",e.target(),"arguments",e.arguments())).toList()); }
        // Arguments read back as strings through String.valueOf, and the constructor reapplies
        // every limit.
        @SuppressWarnings("unchecked") @Override public SceneDefinition decode(Map<String,Object> m) { ArrayList<Step> steps=new ArrayList<>(); for(Object x:(List<?>)m.get("timeline")){Map<String,Object>s=AsyncYamlStore.map(x);steps.add(new Step(((Number)s.get("tick")).longValue(),String.valueOf(s.get("action")),String.valueOf(s.get("target")),((List<?>)s.get("arguments")).stream().map(String::valueOf).toList()));} return new SceneDefinition(((Number)m.get("duration")).longValue(),steps); }
    };
}
