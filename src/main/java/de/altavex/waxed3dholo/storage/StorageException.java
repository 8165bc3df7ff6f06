package de.altavex.waxed3dholo.storage;

/**
 * A checked failure while reading or writing 3D hologram data or model templates.
 */
public class StorageException extends Exception {

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
