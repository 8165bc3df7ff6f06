/*
 * Keeps named states and the transitions between them, with one active state. Switching cancels
 * movement and drops every layer entry written under this machine's owner. It then writes the new
 * state's properties as global STATE entries and tells the listener the previous and new names.
 * evaluate fires the first matching transition in insertion order, at most one per call.
 */
package de.altavex.waxedcore.state;

import de.altavex.waxedcore.condition.ConditionEngine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/** One active state at a time; the active state cannot be redefined. */
public final class StateMachine {
    public static final Set<String> BUILT_INS = Set.of(
        "IDLE", "WALKING", "FOLLOWING", "PATROLLING", "TALKING", "SITTING", "LYING", "SLEEPING",
        "SNEAKING", "SWIMMING", "CRAWLING", "ATTACKING", "HURT", "USING_ITEM", "DISABLED", "CUSTOM"
    );

    public record State(String name, Map<String, String> properties) {
        public State {
            // Names must start with an uppercase letter and use only uppercase letters, digits and
            // underscores: WALK_2 passes, while walk and 2WALK are rejected.
            if (name == null || !name.matches("[A-Z][A-Z0-9_]*")) {
                throw new IllegalArgumentException("Invalid state name");
            }
            properties = Map.copyOf(properties);
        }
    }

    public record Transition(String from, String to, List<ConditionEngine.Condition> conditions) {
        public Transition {
            conditions = List.copyOf(conditions);
        }
    }

    private final String owner;
    private final ConditionEngine conditions;
    private final PropertyLayers layers;
    private final Runnable cancelMovement;
    private final BiConsumer<String, String> listener;
    private final Map<String, State> states = new LinkedHashMap<>();
    private final List<Transition> transitions = new ArrayList<>();
    /**
     * Null until the first set, so evaluate matches nothing and the listener first receives null
     * as the previous state.
     */
    private String current;

    public StateMachine(
        String owner,
        ConditionEngine conditions,
        PropertyLayers layers,
        Runnable cancelMovement,
        BiConsumer<String, String> listener
    ) {
        this.owner = owner;
        this.conditions = conditions;
        this.layers = layers;
        this.cancelMovement = cancelMovement;
        this.listener = listener;
    }

    public synchronized void define(State state) {
        if (state.name().equals(current)) {
            throw new IllegalStateException("Cannot redefine the active state");
        }
        // Redefining an inactive state replaces it. Transitions hold names only and pick up the
        // new properties.
        states.put(state.name(), state);
    }

    public synchronized void transition(Transition transition) {
        // Both ends must already be defined, and conditions are validated once, when the
        // transition is added.
        require(transition.from());
        require(transition.to());
        transition.conditions().forEach(conditions::validate);
        transitions.add(transition);
    }

    public synchronized void set(String name) {
        State state = require(name);
        if (name.equals(current)) {
            // Re-entering the active state does nothing: no movement cancel, property rewrite or
            // listener call.
            return;
        }
        cancelMovement.run();
        String previous = current;
        // This clears this owner's entries on every layer, not only STATE. The new values are then
        // written with replace, so other owners' global STATE entries under the same names are
        // overwritten.
        layers.removeOwner(owner);
        state.properties().forEach((key, value) ->
            layers.set(null, PropertyLayers.Layer.STATE, owner, key, value, true));
        current = name;
        listener.accept(previous, name);
    }

    public synchronized boolean evaluate(ConditionEngine.Context context) {
        for (Transition transition : List.copyOf(transitions)) {
            if (transition.from().equals(current) && conditions.all(transition.conditions(), context)) {
                set(transition.to());
                return true;
            }
        }
        return false;
    }

    public synchronized String current() {
        return current;
    }

    private State require(String name) {
        State value = states.get(name);
        if (value == null) {
            throw new IllegalArgumentException("Unknown state: " + name);
        }
        return value;
    }
}
