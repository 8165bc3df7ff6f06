/*
 * Routes a root command's first argument to a named subcommand entry, checking permission and
 * argument count before calling the entry's handler. With no arguments or "help" it lists the
 * usage of every entry the sender may use. Tab completion offers permitted subcommand names for
 * the first word and delegates later words to the entry's completer. Both paths filter suggestions
 * case-insensitively by the word being typed.
 */
package de.altavex.waxedcore.command;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/** Dispatches modular subcommands with permission, usage, and tab completion. */
public final class CommandModel implements CommandExecutor, TabCompleter {
    /** A nested command and its executable validation metadata. */
    public record Entry(String name, String permission, int minArguments, int maxArguments, String usage,
            BiConsumer<CommandSender, String[]> handler,
            BiFunction<CommandSender, String[], List<String>> complete) {
        /** Creates a command entry. */
        public Entry(String name, String permission, int minArguments, int maxArguments, String usage,
                BiConsumer<CommandSender, String[]> handler,
                BiFunction<CommandSender, String[], List<String>> complete) {
            // Both bounds count arguments after the subcommand name; equal bounds mean an exact
            // count.
            if (minArguments < 0 || maxArguments < minArguments) throw new IllegalArgumentException("Invalid argument bounds");
            this.name = name;
            this.permission = permission;
            this.minArguments = minArguments;
            this.maxArguments = maxArguments;
            this.usage = usage;
            this.handler = handler;
            this.complete = complete;
        }
    }

    /**
     * Keys are the entry names exactly as given; dispatch lowercases the typed name before the
     * lookup. Insertion order sets the order of the help listing.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public void add(Entry entry) {
        // The first entry under a name is kept and a second one is rejected.
        if (entries.putIfAbsent(entry.name(), entry) != null)
            throw new IllegalArgumentException("Duplicate command: " + entry.name());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // "help" is checked before any lookup, so it takes precedence over an entry of that name.
        // Entries are listed only if the sender holds their permission.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            entries.values().stream().filter(e -> sender.hasPermission(e.permission()))
                    .forEach(e -> sender.sendMessage("/" + label + " " + e.usage()));
            return true;
        }
        Entry entry = entries.get(args[0].toLowerCase(Locale.ROOT));
        if (entry == null) {
            sender.sendMessage("Unknown command. Use /" + label + " help.");
            return true;
        }
        if (!sender.hasPermission(entry.permission())) {
            sender.sendMessage("No permission.");
            return true;
        }
        // For "/label give steve 3", args is [give, steve, 3] and tail is [steve, 3], so two
        // arguments are checked against the bounds.
        String[] tail = Arrays.copyOfRange(args, 1, args.length);
        if (tail.length < entry.minArguments() || tail.length > entry.maxArguments()) {
            sender.sendMessage("Use /" + label + " " + entry.usage());
            return true;
        }
        // Only IllegalArgumentException and IllegalStateException are turned into a message to the
        // sender; any other exception reaches Bukkit. A null message is sent as "null".
        try {
            entry.handler().accept(sender, tail);
        } catch (IllegalArgumentException | IllegalStateException error) {
            sender.sendMessage(String.valueOf(error.getMessage()));
        }
        // Returning true on every path stops Bukkit from printing the command's registered usage
        // text.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Completion acts on the last word, which is the one being typed.
        if (args.length == 0) return List.of();
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> candidates;
        if (args.length == 1) {
            candidates = new ArrayList<>(entries.values().stream()
                    .filter(e -> sender.hasPermission(e.permission())).map(Entry::name).toList());
            // "help" is offered only when the sender can use at least one entry.
            if (!candidates.isEmpty()) candidates.add("help");
        } else {
            Entry entry = entries.get(args[0].toLowerCase(Locale.ROOT));
            // args.length - 1 counts the words after the subcommand, including the one being
            // typed; with maxArguments 2, a third word gets no suggestions.
            if (entry == null || !sender.hasPermission(entry.permission())
                    || args.length - 1 > entry.maxArguments()) return List.of();
            try {
                // The completer receives the same kind of tail as the handler, with the partial
                // word last.
                candidates = entry.complete().apply(sender, Arrays.copyOfRange(args, 1, args.length));
            } catch (IllegalArgumentException | IllegalStateException unavailable) {
                // Completers can signal that no suggestions are available by throwing these two
                // exception types.
                return List.of();
            }
        }
        // Suggestions are de-duplicated and sorted after prefix matching.
        return candidates.stream().filter(s -> s.toLowerCase(Locale.ROOT).startsWith(prefix))
                .distinct().sorted().toList();
    }
}
