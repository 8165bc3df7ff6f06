// Stand-in for the Paper server (see README): only what WaxedStudio calls.
package org.bukkit.command;

import java.util.Map;

/** The server's registered commands; the server runtime implements it. */
public interface CommandMap {
    /** Every label (name, alias and "plugin:name") with its command. */
    Map<String, Command> getKnownCommands();
}
