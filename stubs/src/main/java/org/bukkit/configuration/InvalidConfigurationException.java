// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.configuration;

/** The text is not a valid configuration (bad YAML, or the top level is not a map). */
public class InvalidConfigurationException extends Exception {
    public InvalidConfigurationException(String message) { super(message); }

    public InvalidConfigurationException(String message, Throwable cause) { super(message, cause); }
}
