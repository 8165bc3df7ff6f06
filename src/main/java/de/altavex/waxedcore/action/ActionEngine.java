/*
 * Runs ordered lists of typed actions through handlers registered by type name. execute copies the
 * list and validates every action first, so an unknown type or bad arguments fail before any
 * action runs. It then chains the handlers asynchronously, so each one starts only after the
 * previous result. The first failed result is passed through to the end without running the
 * remaining actions.
 */
package de.altavex.waxedcore.action;

import de.altavex.waxedcore.api.ObjectId;
import de.altavex.waxedcore.api.OperationResult;
import de.altavex.waxedcore.extension.ExtensionRegistry;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

public final class ActionEngine {
    public record Action(String type, Map<String, String> arguments) {
        /**
         * Map.copyOf keeps later changes by the caller out of the action, and it throws on null
         * keys or values.
         */
        public Action { arguments = Map.copyOf(arguments); }
    }
    public record Context(ObjectId object, UUID viewer, Map<String, String> snapshot) {
        public Context { snapshot = Map.copyOf(snapshot); }
    }
    public interface Handler {
        void validate(Action action);
        CompletionStage<OperationResult> execute(Action action, Context context);
    }
    private final ExtensionRegistry<Handler> handlers = new ExtensionRegistry<>();

    public AutoCloseable register(String type, Handler handler) { return handlers.register(type, handler); }

    public void validate(List<Action> actions) {
        // The size limit is checked before any handler lookup, so 129 actions are rejected
        // outright.
        if (actions.size() > 128) throw new IllegalArgumentException("At most 128 actions");
        actions.forEach(action -> handlers.require(action.type()).validate(action));
    }

    public CompletionStage<OperationResult> execute(List<Action> actions, Context context) {
        List<Action> immutable = List.copyOf(actions);
        validate(immutable);
        // The seed is a success with revision -1, so the first action always runs; an empty list
        // completes with this "Completed" result.
        CompletionStage<OperationResult> chain = CompletableFuture.completedFuture(new OperationResult(true, "Completed", -1));
        for (Action action : immutable) chain = chain.thenCompose(result -> {
            // Once any step has failed, every later step forwards that same failure unchanged.
            if (!result.successful()) return CompletableFuture.<OperationResult>completedFuture(result);
            try {
                return handlers.require(action.type()).execute(action, context);
            } catch (RuntimeException error) {
                return CompletableFuture.<OperationResult>completedFuture(OperationResult.failure(error.getMessage()));
            }
        });
        return chain;
    }
}
