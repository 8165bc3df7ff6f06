package de.altavex.waxedcore.api;

/**
 * Outcome of an operation: success flag, message and revision. Failures always carry revision -1.
 */
public record OperationResult(boolean successful, String message, long revision) {
    public static OperationResult success(long revision) { return new OperationResult(true, "Saved", revision); }
    public static OperationResult failure(String message) { return new OperationResult(false, message, -1); }
}
