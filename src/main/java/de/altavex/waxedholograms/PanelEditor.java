/*
 * Implements the hpanel admin command: it creates panels from bundled YAML templates, lists and
 * reloads stored panels, switches a player's live page, and runs editing sessions over a panel
 * definition. Every draft change builds a new definition through with(path, value) and funnels
 * through replace. replace keeps a bounded undo history, then either autosaves at once with
 * chained revision numbers or leaves the draft for confirm to save. Player sessions are keyed by
 * UUID. Console edits use short-lived sessions keyed by sender name and panel id, which are
 * dropped once no save is in flight. preview hands the runtime a private render state for the
 * editing player. Tab completion mirrors the same argument grammar.
 */
package de.altavex.waxedholograms;

import de.altavex.waxedcore.bukkit.WaxedPermissions;
import de.altavex.waxedcore.command.TabHints;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.transform.Vec3;
import de.altavex.waxedholograms.interaction.InteractionEffects;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The constructor registers this object as the executor and tab completer of hpanel and as an
 * event listener; close undoes the listener registration and forgets every session.
 */
final class PanelEditor implements CommandExecutor, TabCompleter, Listener, AutoCloseable {
  /**
   * Offered as first-argument completions, merged with DISPLAY_COMMANDS; onCommand itself also
   * accepts the alias menu.
   */
  private static final List<String> COMMANDS = List.of("actions", "clickanimation", "draft", "element", "help",
      "list", "demo", "create", "edit", "status", "select", "elements", "text", "action",
      "hover", "animation", "set", "preview", "undo", "redo", "confirm", "cancel", "page", "reload");
  /**
   * Valid hover keys; each becomes the path segment hover.<key> under the selected element, and
   * the same list drives completion.
   */
  private static final List<String> HOVER = List.of("lift", "scale", "forward", "ticks", "color", "tooltip", "sound");
  /**
   * Types accepted by the single-action form; the same names are suggested when adding to the
   * multi-action list.
   */
  private static final List<String> ACTIONS = List.of("none", "command", "message", "sound", "page", "next", "previous");
  /**
   * Help topics; help falls through to the general page for any other topic.
   */
  private static final List<String> TOPICS = List.of("edit", "display", "hover", "animation", "actions");

  /**
   * State of one editor. player is null for console senders, which only ever use automatic
   * detached sessions. previewState caches a render state and is nulled whenever the draft, page,
   * element or preview flag changes, so the next preview rebuilds it.
   */
  static final class Session {
    final Player player;
    final CommandSender sender;
    final boolean automatic;
    boolean detached;
    /**
     * Set by confirm on an automatic session, so the autosave callback that finishes the last
     * pending save removes the session.
     */
    volatile boolean closeWhenSaved;
    volatile boolean failed;
    /**
     * Count of autosaves in flight; read and written only inside synchronized (s).
     */
    int pending;
    final String id;
    /**
     * Revision the next save must match. It starts at the loaded draft's revision and autoSave
     * advances it once per queued save.
     */
    volatile long expected;
    PanelDefinition draft;
    String page;
    String element;
    volatile boolean saving, preview;
    /**
     * undo is trimmed to 30 entries by replace; redo is cleared by every new edit.
     */
    final Deque<PanelDefinition> undo = new ArrayDeque<>(), redo = new ArrayDeque<>();
    HologramPanels.State previewState;

    /**
     * Sessions built through this constructor save automatically.
     */
    Session(CommandSender sender, String id, PanelDefinition draft) { this(sender, id, draft, true); }

    Session(CommandSender sender, String id, PanelDefinition draft, boolean automatic) {
      this.sender = sender; player = sender instanceof Player p ? p : null;
      this.automatic = automatic; this.id = id; this.draft = draft;
      // The draft's initial page must exist and hold at least one element; otherwise get returns
      // null or getFirst throws, and construction fails.
      expected = draft.revision; page = draft.initial;
      element = draft.pages.get(page).getFirst().id();
    }
  }

  final HologramPanels runtime;
  /**
   * One session per player. Concurrent maps, because autoSave's whenComplete callback can remove
   * entries from whichever thread completes the save future.
   */
  final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
  /**
   * Console sessions, keyed as senderName + ":" + panelId; additions and removals are done while
   * holding this map's monitor.
   */
  final Map<String, Session> directSessions = new ConcurrentHashMap<>();

  /**
   * The plugin must declare the hpanel command. Event registration lets quit and world changes
   * close sessions.
   */
  PanelEditor(HologramPanels runtime) {
    this.runtime = runtime;
    PluginCommand command = runtime.plugin.getCommand("hpanel");
    command.setExecutor(this); command.setTabCompleter(this);
    Bukkit.getPluginManager().registerEvents(this, runtime.plugin);
  }

  /**
   * True while any player or console session has a save in flight; reads only the volatile saving
   * flags.
   */
  boolean saving() {
    return sessions.values().stream().anyMatch(s -> s.saving)
        || directSessions.values().stream().anyMatch(s -> s.saving);
  }

  /**
   * Returns a private frame only when this player's session has preview on for the same panel id.
   * Otherwise it returns null and the caller renders the normal panel.
   */
  HologramPanels.View preview(Player player, String id) {
    Session s = sessions.get(player.getUniqueId());
    if (s == null || !s.preview || !s.id.equals(id)) return null;
    // Losing the admin permission ends the session here, on the next render, rather than at
    // command time.
    if (!WaxedPermissions.holograms(player, "admin")) { sessions.remove(player.getUniqueId(), s); return null; }
    // Built lazily from the draft at the current tick, then reused across frames until some edit
    // nulls it.
    if (s.previewState == null) {
      s.previewState = new HologramPanels.State(s.draft, runtime.tick); s.previewState.page = s.page;
      s.previewState.generation = -s.previewState.generation;
    }
    // Refreshed on every call, so the highlighted element can follow the selection without
    // rebuilding the state.
    s.previewState.previewElement = s.element;
    return runtime.frame(id, s.previewState);
  }

  /**
   * Looks up the selected element on the selected page. orElseThrow throws NoSuchElementException
   * if the id is missing; normalize keeps the selection valid after each draft swap.
   */
  private PanelDefinition.Element selected(Session s) {
    return s.draft.pages.get(s.page).stream().filter(e -> e.id().equals(s.element)).findFirst().orElseThrow();
  }

  /**
   * Builds the element's config path with a trailing dot for appending a field. For example, page
   * main and element title give pages.main.elements.title.
   */
  private String prefix(Session s) { return "pages." + s.page + ".elements." + s.element + "."; }

  /**
   * After a draft swap, the selected page or element may no longer exist, for example after
   * undoing an added page. The page falls back to the initial page and the element to the page's
   * first element.
   */
  private void normalize(Session s) {
    if (!s.draft.pages.containsKey(s.page)) s.page = s.draft.initial;
    if (s.draft.pages.get(s.page).stream().noneMatch(e -> e.id().equals(s.element)))
      s.element = s.draft.pages.get(s.page).getFirst().id();
  }

  /**
   * Every draft edit passes through here. The old draft is pushed to undo, the redo branch is
   * dropped, and the new draft is either autosaved or announced as an unsaved manual draft.
   */
  private void replace(Session s, PanelDefinition next) {
    // A manual draft is frozen while confirm's save runs. Automatic sessions may keep editing,
    // because each edit queues its own save.
    if (s.saving && !s.automatic) throw new IllegalStateException("Save running");
    if (s.failed) throw new IllegalStateException("Previous save failed; cancel and reopen this editor");
    // removeLast drops the oldest entry, so only the 30 most recent drafts can be restored.
    s.undo.push(s.draft); while (s.undo.size() > 30) s.undo.removeLast(); s.redo.clear();
    // Clearing the preview state forces the next frame to render from the new draft.
    s.draft = next; s.previewState = null; normalize(s);
    if (s.automatic) autoSave(s);
    else s.sender.sendMessage("Draft updated: " + s.page + "/" + s.element
        + ". /hpanel preview on | /hpanel confirm");
  }

  private void set(Session s, String path, Object value) { replace(s, s.draft.with(path, value)); }

  /**
   * Moves the current draft onto the opposite stack and restores the top of the source stack. On
   * an automatic session the restored draft is saved as a new revision, not rolled back in
   * storage.
   */
  private void history(Session s, boolean undo) {
    if (s.saving && !s.automatic) throw new IllegalStateException("Save running");
    if (s.failed) throw new IllegalStateException("Previous save failed; cancel and reopen this editor");
    Deque<PanelDefinition> from = undo ? s.undo : s.redo, to = undo ? s.redo : s.undo;
    if (from.isEmpty()) { s.player.sendMessage("Nothing to " + (undo ? "undo" : "redo")); return; }
    to.push(s.draft); s.draft = from.pop(); s.previewState = null; normalize(s);
    if (s.automatic) autoSave(s); else status(s);
  }

  /**
   * Automatic sessions are already saved, so confirm only closes them: at once if idle, or through
   * the autoSave callback once the last pending save ends. Manual sessions save the whole draft
   * against the revision they were opened at.
   */
  private void confirm(Session s) {
    if (s.failed) throw new IllegalStateException("Previous save failed; cancel and reopen this editor");
    if (s.automatic) {
      s.closeWhenSaved = true;
      if (!s.saving) { sessions.remove(s.player.getUniqueId(), s); s.sender.sendMessage("Editor closed; changes are already saved"); }
      return;
    }
    if (s.saving && !s.automatic) throw new IllegalStateException("Save running");
    if (s.failed) throw new IllegalStateException("Previous save failed; cancel and reopen this editor");
    // Set before the save starts, so replace and history refuse edits until the result arrives.
    s.saving = true;
    try {
      // The completion hops onto the player's entity task before it touches the session or sends
      // messages.
      runtime.save(s.id, s.draft, s.expected).whenComplete((d, failure) -> runtime.tasks.entity(s.player, () -> {
        // If the session was cancelled or replaced in the meantime, the stale result is ignored. A
        // failed manual save keeps the session open, and failed stays false, so confirm can be
        // retried.
        s.saving = false; if (sessions.get(s.player.getUniqueId()) != s) return;
        if (failure != null) s.player.sendMessage("Panel save failed: " + failure.getMessage());
        else { sessions.remove(s.player.getUniqueId(), s); s.player.sendMessage("Panel saved for everyone: " + s.id); }
      }));
    } catch (RuntimeException error) { s.saving = false; throw error; }
  }

  /**
   * Only a manual draft mid-save refuses to close. An automatic session closes immediately, and
   * its queued saves still complete.
   */
  private void cancel(Session s) {
    if (s.saving && !s.automatic) throw new IllegalStateException("Save running");
    sessions.remove(s.player.getUniqueId(), s);
    s.sender.sendMessage(s.automatic ? "Editor closed. Automatic saves are retained; use undo to reverse an edit."
        : "Panel draft discarded");
  }

  /**
   * Places the bundled demo as a new panel, using the given name or waxed-demo.
   */
  private void demo(Player player, String[] args) throws Exception {
    if (args.length > 2) throw new IllegalArgumentException("Use /hpanel demo [name]");
    String id = args.length == 2 ? args[1] : "waxed-demo";
    // The return value is ignored; the call serves only through any exception it throws for id.
    AsyncYamlStore.name(id);
    // Refuses to overwrite an existing panel, because the save below expects revision 0.
    if (runtime.store.names().contains(id)) throw new IllegalArgumentException("Panel exists. Use /hpanel demo <new-name>");
    YamlConfiguration yaml = new YamlConfiguration();
    // The {panel} placeholder in the template is replaced with the chosen id before the YAML is
    // parsed.
    try (InputStream stream = Objects.requireNonNull(runtime.plugin.getResource("panel-demo.yml"))) {
      yaml.loadFromString(new String(stream.readAllBytes(), StandardCharsets.UTF_8).replace("{panel}", id));
    }
    // The anchor shares the panel's id and the revision starts at 0, matching the expected
    // revision passed to save.
    Map<String, Object> raw = PanelDefinition.map(yaml.get("payload")); raw.put("anchor", id); raw.put("revision", 0);
    PanelDefinition definition = new PanelDefinition(raw);
    // The anchor hologram is created before the save, so a failed save leaves an empty anchor
    // behind; both failure messages report it.
    runtime.plugin.createDemoAnchor(player, id);
    try {
      runtime.save(id, definition, 0).whenComplete((saved, failure) -> reply(player, failure == null
          ? "English demo saved: " + id + ". Step back 2 blocks and left-click a symbol. Edit: /hpanel edit " + id
          : "Demo panel save failed: " + failure.getMessage() + ". Empty anchor '" + id + "' was retained."));
    } catch (RuntimeException error) {
      // Wraps a synchronous save failure with the same retained-anchor note as the asynchronous
      // path.
      throw new IllegalStateException("Demo panel save failed; empty anchor '" + id + "' was retained: "
          + error.getMessage(), error);
    }
  }

  /**
   * Queues one save of the current draft. Several edits in a row may overlap, so a revision number
   * is reserved for each under the session lock.
   */
  private void autoSave(Session s) {
    PanelDefinition snapshot = s.draft; long revision;
    // The failed check and the reservation happen under one lock, so a save that has just failed
    // blocks every later reservation.
    synchronized (s) {
      if (s.failed) throw new IllegalStateException("Previous save failed; cancel and reopen this editor");
      // Each queued save expects the revision produced by the one before it
      revision = s.expected++;
      // Example: with expected at 5, three quick edits send saves expecting 5, 6 and 7, pending
      // rises to 3, and expected ends at 8.
      s.pending++; s.saving = true;
    }
    try {
    // whenComplete runs on whichever thread completes the future, which is why messages go through
    // reply.
    runtime.save(s.id, snapshot, revision).whenComplete((saved, failure) -> {
      boolean finished; synchronized (s) {
        // Any failed save marks the session failed for good. saving stays true until the last
        // pending save has completed.
        if (failure != null) s.failed = true; finished = --s.pending == 0; s.saving = !finished;
      }
      // Each failed save reports separately. Later edits are refused because failed is now set, so
      // the user must cancel and reopen.
      if (failure != null) reply(s.sender, "Panel save failed; changes were not confirmed: "
          + failure.getMessage() + ". Cancel and reopen the editor.");
      else if (finished && !s.failed) {
        if (s.closeWhenSaved && s.player != null) sessions.remove(s.player.getUniqueId(), s);
        reply(s.sender, "Panel saved: " + s.id);
      }
      // Console sessions are dropped once idle. The directSessions lock matches consoleEdit's, so
      // a new console command cannot pick up a session while it is being removed.
      if (s.detached) synchronized (directSessions) {
        if (!s.saving) directSessions.remove(s.sender.getName() + ":" + s.id, s);
      }
    });
    } catch (RuntimeException error) {
      // Takes back the pending slot for a save that never started. expected stays advanced, but
      // the failed flag blocks any further autosave on this session.
      synchronized (s) { s.pending--; s.saving = s.pending > 0; s.failed = true; }
      throw error;
    }
  }

  /**
   * These act on the anchor hologram through the plugin, not on the draft, so they bypass undo
   * history and the draft's revision chain.
   */
  private static final Set<String> ANCHOR_COMMANDS = Set.of("linkwithnpc", "unlinkwithnpc", "movehere", "moveto", "center");
  private static final List<String> DISPLAY_COMMANDS;
  static {
    ArrayList<String> names = new ArrayList<>(PanelAppearance.SETTINGS);
    WaxedHologramsPlugin.HOLOGRAM_EDIT_ACTIONS.stream().map(x -> x.toLowerCase(Locale.ROOT)).forEach(names::add);
    names.addAll(List.of("billboard", "scale", "rotate", "pitch", "roll", "position", "movehere", "moveto", "center",
        "viewdistance", "view_distance", "visibility_distance", "width", "height", "addline", "setline", "removeline",
        "insertbefore", "insertafter"));
    DISPLAY_COMMANDS = names.stream().distinct().toList();
  }

  /**
   * A bare position counts as an anchor move. With coordinates, position instead sets the panel's
   * or element's local offset in the draft.
   */
  private boolean anchorCommand(String[] args) { return ANCHOR_COMMANDS.contains(args[0].toLowerCase(Locale.ROOT)) || args[0].equalsIgnoreCase("position") && args.length == 1; }

  private void editAnchor(Session s, String[] args) {
    // Refused in both modes while any draft save is pending.
    if (s.saving) throw new IllegalStateException("Wait for the pending save before changing the anchor");
    // A manual draft with pending edits cannot mix with anchor changes, because the backend saves
    // anchor changes at once.
    if (!s.automatic && !s.undo.isEmpty())
      throw new IllegalStateException("Anchor edits save immediately; confirm or cancel this manual draft first");
    String action = args[0].toLowerCase(Locale.ROOT);
    // Exact argument counts: linkwithnpc takes 2, moveto takes 4 (as in moveto 1 64 2), and every
    // other anchor action takes 1.
    int count = action.equals("linkwithnpc") ? 2 : action.equals("moveto") ? 4 : 1;
    length(args, count, action + (count == 2 ? " <npc>" : count == 4 ? " <x> <y> <z>" : ""));
    // Parses the coordinates only so bad numbers fail here; the Vec3 is discarded and the raw args
    // go to the backend.
    if (action.equals("moveto")) vector(args, 1);
    runtime.plugin.editPanelAnchor(s.sender, s.draft.anchor, args);
    s.previewState = null;
  }

  /**
   * Console form of edit <panel> <setting> <value>. It runs one setting on a detached automatic
   * session, all under the directSessions lock.
   */
  private boolean consoleEdit(CommandSender sender, String[] args) {
    synchronized (directSessions) {
      if (args.length < 3) throw new IllegalArgumentException("Console: /hpanel edit <panel> <setting> <value>");
      String key = sender.getName() + ":" + args[1];
      // A session kept alive by a still-pending save is reused, so the new save expects the next
      // revision in the chain rather than a stale one.
      Session s = directSessions.computeIfAbsent(key, k -> {
        // Loads the stored definition fresh. A missing panel or empty initial page fails here, and
        // the failure surfaces through onCommand's catch.
        Session next = new Session(sender, args[1], runtime.store.get(args[1]), true);
        next.detached = true; return next;
      });
      // Drops edit and the panel id, leaving the setting name and its values.
      String[] operation = Arrays.copyOfRange(args, 2, args.length);
      operation[0] = operation[0].toLowerCase(Locale.ROOT);
      try {
      if (anchorCommand(operation))
        editAnchor(s, operation);
      else if (displaySetting(operation[0]))
        displaySetting(s, operation, false);
      else throw new IllegalArgumentException("Unknown hologram edit setting; /hpanel help display");
      } finally { if (!s.saving) directSessions.remove(key, s); }
    }
    return true;
  }

  private boolean displaySetting(String name) { return DISPLAY_COMMANDS.contains(name.toLowerCase(Locale.ROOT)); }

  /**
   * Applies one display setting. When element is true, it writes under the selected element;
   * otherwise it writes at panel level. Anchor commands are delegated, and at element level they
   * are refused.
   */
  private void displaySetting(Session s, String[] args, boolean element) {
    String command = args[0].toLowerCase(Locale.ROOT), key = PanelAppearance.key(command);
    if (anchorCommand(args)) {
      if (element) throw new IllegalArgumentException("Anchor commands apply to the whole panel");
      editAnchor(s, args); return;
    }
    String base = element ? prefix(s) : "";
    // Line edits always target the selected element's text. The -1 limit keeps trailing empty
    // lines, so a final newline survives the join.
    if (List.of("addline", "setline", "removeline", "insertbefore", "insertafter").contains(command)) {
      ArrayList<String> lines = new ArrayList<>(List.of(selected(s).text().split("\n", -1)));
      if (command.equals("addline")) lines.add(tail(args, 1));
      else {
        if (args.length < 2) throw new IllegalArgumentException("Use " + command + " <line number> [text]");
        // Line numbers are 1-based. Example: with text A\nB, insertafter 1 X gives index 0,
        // inserts at 1, and yields A\nX\nB. A non-number throws NumberFormatException, reported by
        // onCommand.
        int index = Integer.parseInt(args[1]) - 1;
        if (index < 0 || index >= lines.size()) throw new IllegalArgumentException("Line must be 1.." + lines.size());
        switch (command) {
          case "setline" -> lines.set(index, tail(args, 2));
          // removeline takes exactly one number; extra words are rejected rather than ignored.
          case "removeline" -> { length(args, 2, "removeline <line>"); lines.remove(index); }
          case "insertbefore" -> lines.add(index, tail(args, 2));
          case "insertafter" -> lines.add(index + 1, tail(args, 2));
          default -> { }
        }
      }
      set(s, prefix(s) + "text", String.join("\n", lines)); return;
    }
    if (command.equals("position")) {
      if (args.length == 1 && !element) { displaySetting(s, new String[] { "movehere" }, false); return; }
      // Stored as a three-number list under position, on the panel or the element depending on
      // base.
      length(args, 4, "position <local x> <y> <z>"); Vec3 v = vector(args, 1);
      set(s, base + "position", List.of(v.x(), v.y(), v.z())); return;
    }
    length(args, 2, command + " <value>");
    String value = args[1];
    // Panel-wide only. All three view-distance spellings are stored at view-distance as a double.
    if (List.of("billboard", "viewdistance", "view_distance", "visibility_distance").contains(command)) {
      if (element) throw new IllegalArgumentException(command + " applies to the whole panel");
      set(s, command.equals("billboard") ? "billboard" : "view-distance", command.equals("billboard") ? value : Double.valueOf(value)); return;
    }
    PanelDefinition next;
    if (List.of("scale", "width", "height", "rotate", "pitch", "roll").contains(command)) {
      // width and height always go to the selected element, even from a panel-level command.
      if (!element && (command.equals("width") || command.equals("height"))) base = prefix(s);
      String property = switch (command) { case "rotate" -> "rotation-yaw"; case "pitch" -> "rotation-pitch";
        case "roll" -> "rotation-roll"; default -> command; };
      next = s.draft.with(base + property, Double.valueOf(value));
      // A panel rotation also sets billboard to FIXED, replacing whatever billboard was set
      // before.
      if (!element && List.of("rotate", "pitch", "roll").contains(command))
        next = next.with("billboard", "FIXED");
    } else {
      // Other settings are written into a display map. The raw tree is wrapped in YAML to read the
      // nested section, then copied into a mutable map; a missing section starts empty.
      String displayPath = base + "display";
      YamlConfiguration yaml = new YamlConfiguration(); yaml.createSection("payload", s.draft.raw);
      ConfigurationSection section = yaml.getConfigurationSection("payload." + displayPath);
      Map<String, Object> display = section == null ? new LinkedHashMap<>() : PanelDefinition.mutable(section.getValues(false));
      // At element level, inherit removes the override, so the panel-level value applies again.
      if (element && value.equalsIgnoreCase("inherit")) display.remove(key);
      else {
        Object parsed = value;
        // black, #000000 or any value PanelAppearance.bool accepts counts as true, and true also
        // switches plain shadow on.
        if (key.equals("black-shadow")) {
          parsed = value.equalsIgnoreCase("black") || value.equals("#000000") || PanelAppearance.bool(value);
          if (Boolean.TRUE.equals(parsed)) display.put("shadow", true);
        } else if (List.of("shadow", "see-through", "glow", "rainbow").contains(key)) parsed = PanelAppearance.bool(value);
        display.put(key, parsed);
      }
      next = s.draft.with(displayPath, display);
    }
    replace(s, next);
  }

  /**
   * Parses three consecutive arguments starting at start; a non-number throws
   * NumberFormatException.
   */
  private static Vec3 vector(String[] args, int start) {
    return new Vec3(Double.parseDouble(args[start]), Double.parseDouble(args[start + 1]),
        Double.parseDouble(args[start + 2]));
  }

  /**
   * Value hints keyed by the normalized setting name. Unrecognised names fall back to 0, 1 and 20,
   * which completion of arbitrary set paths also reaches.
   */
  private List<String> displaySuggestions(String command) {
    return switch (PanelAppearance.key(command)) {
      case "billboard" -> List.of("fixed", "center", "vertical", "horizontal");
      case "background" -> List.of("none", "default", "black", "#80000000");
      case "shadow", "black-shadow", "glow", "rainbow", "see-through" -> List.of("true", "false");
      case "brightness" -> List.of("default", "0", "8", "15"); case "alignment" -> List.of("left", "center", "right");
      case "font" -> List.of("default", "uniform", "alt", "illager", "minecraft:default");
      case "glow-color" -> List.of("#ffaa00", "#ffffff", "#55ffff"); case "linkwithnpc" -> runtime.plugin.panelNpcIds();
      case "unlinkwithnpc", "position", "movehere", "center" -> List.of();
      case "scale", "opacity" -> List.of("0.5", "1"); case "line-width" -> List.of("128", "200", "4096");
      case "width", "height", "shadow-radius", "shadow-strength" -> List.of("0.5", "1");
      case "viewdistance", "view_distance", "visibility_distance" -> List.of("16", "32", "64");
      case "update-text-interval" -> List.of("1", "2", "5"); default -> List.of("0", "1", "20");
    };
  }

  /**
   * Sends status to s.player, so it serves player sessions only.
   */
  private void status(Session s) {
    PanelDefinition.Element e = selected(s);
    s.player.sendMessage("Panel display: billboard=" + s.draft.billboard + ", scale="
        + s.draft.transform.scale().x() + ", range=" + s.draft.range);
    s.player.sendMessage("Save mode: " + (s.automatic ? "automatic" : "manual draft") + " | Anchor: " + s.draft.anchor);
    s.player.sendMessage("Panel: " + s.id + " | Page: " + s.page + " | Element: " + s.element);
    s.player.sendMessage("Action: " + e.action() + " | Animation: "
        + (e.animation().isEmpty() ? "none" : e.animation()) + " | Preview: " + s.preview);
    s.player.sendMessage("Hover: scale=" + e.hover().scale() + ", forward=" + e.hover().forward()
        + ", ticks=" + e.hover().ticks());
  }

  /**
   * The topic must match exactly; anything else, including the empty string, shows the general
   * page.
   */
  private void help(CommandSender sender, String topic) {
    switch (topic) {
      case "edit" -> {
        sender.sendMessage("1. /hpanel edit <panel> — automatic saving; no confirm needed");
        sender.sendMessage("Optional manual preview: /hpanel draft <panel>");
        sender.sendMessage("2. /hpanel elements [page] | select <page> [element]");
        sender.sendMessage("3. /hpanel text <text> | hover <setting> <value> | animation <name|none>");
        sender.sendMessage("4. /hpanel undo | redo | cancel. Manual draft only: preview | confirm");
        sender.sendMessage("Display options: /hpanel help display. Advanced: /hpanel set <path> <YAML value>");
      }
      case "display" -> {
        sender.sendMessage("/hpanel edit <panel> <setting> <value> | /hpanel <setting> <value>");
        sender.sendMessage("Panel: " + String.join(", ", DISPLAY_COMMANDS));
        sender.sendMessage("Display: " + String.join(", ", PanelAppearance.SETTINGS));
        sender.sendMessage("Selected element: /hpanel element <setting> <value|inherit> | width | height");
        sender.sendMessage("Lines on the selected element: addline, setline, removeline, insertbefore, insertafter");
        sender.sendMessage("Automatic saving is the default. /hpanel draft opts into preview and confirm.");
        sender.sendMessage("Link and world/anchor moves use the normal hologram backend and save immediately.");
      }
      case "hover" -> {
        sender.sendMessage("/hpanel hover scale <1..3> | lift <-2..2> | forward <0..2> | ticks <1..100>");
        sender.sendMessage("/hpanel hover color <#rrggbb|none> | tooltip <text|none> | sound <SOUND|none>");
        sender.sendMessage("Example: /hpanel hover scale 1.25 — applies to the selected element.");
      }
      case "animation" -> {
        sender.sendMessage("/hpanel animation list | use <name|none>");
        sender.sendMessage("/hpanel animation duration <1..12000> | loop <true|false> | easing <smooth|linear|step>");
        sender.sendMessage("20 ticks = 1 second. Duration retimes all keyframes.");
        sender.sendMessage("Duration/loop/easing affect all elements using that named animation in this panel.");
      }
      case "actions" -> {
        sender.sendMessage("/hpanel actions add <sound|command|message|page|next|previous> [value] | remove <index> | clear | list");
        sender.sendMessage("/hpanel clickanimation <none|press|pop|shake> [strength] [ticks]");
        sender.sendMessage("/hpanel action command <player command> | message <text> | page <page>");
        sender.sendMessage("/hpanel action next | previous | none");
        sender.sendMessage("Example: /hpanel action command help — saves automatically. Players aim and LEFT-CLICK.");
      }
      default -> {
        sender.sendMessage("/hpanel demo [name] — place the bundled English demo");
        sender.sendMessage("/hpanel create <panel> <existing-hologram> | list | reload");
        sender.sendMessage("/hpanel edit <panel> | status | select <page> [element]");
        sender.sendMessage("/hpanel help edit | display | hover | animation | actions");
        sender.sendMessage("Your live page: /hpanel page <panel> <page>");
      }
    }
  }

  /**
   * Requires an exact argument count, including the subcommand itself.
   */
  private static void length(String[] args, int length, String usage) {
    if (args.length != length) throw new IllegalArgumentException("Use /hpanel " + usage);
  }

  /**
   * Joins the remaining arguments with single spaces. Example: text Hello world with start 1 gives
   * Hello world.
   */
  private static String tail(String[] args, int start) {
    if (args.length <= start) throw new IllegalArgumentException("Missing value; use /hpanel help");
    return String.join(" ", Arrays.copyOfRange(args, start, args.length));
  }

  /**
   * Accepts only true/on and false/off, ignoring case.
   */
  private static boolean flag(String value) {
    return switch (value.toLowerCase(Locale.ROOT)) {
      case "true", "on" -> true; case "false", "off" -> false;
      default -> throw new IllegalArgumentException("Use true/false or on/off");
    };
  }

  /**
   * Writes one hover key on the selected element. Numeric keys take a single number; color,
   * tooltip and sound take the rest of the line.
   */
  private void hover(Session s, String[] args) {
    if (args.length < 3 || !HOVER.contains(args[1])) throw new IllegalArgumentException("Use /hpanel help hover");
    String value = tail(args, 2); Object parsed;
    if (List.of("scale", "lift", "forward", "ticks").contains(args[1])) {
      length(args, 3, "hover <setting> <value>");
      // ticks must parse as an integer, so 2.5 is rejected, but it is stored widened to a double
      // like the other numeric keys.
      parsed = args[1].equals("ticks") ? (double) Integer.valueOf(value) : Double.valueOf(value);
    } else parsed = value.equalsIgnoreCase("none") ? "" : value;
    set(s, prefix(s) + "hover." + args[1], parsed);
  }

  /**
   * Sets one action and value on the selected element. Types that take a value use the rest of the
   * line; next, previous and none take nothing more.
   */
  private void action(Session s, String[] args) {
    if (args.length < 2 || !ACTIONS.contains(args[1]))
      throw new IllegalArgumentException("Use /hpanel help actions");
    boolean valueRequired = List.of("command", "message", "sound", "page").contains(args[1]);
    String value = valueRequired ? tail(args, 2) : "";
    if (!valueRequired) length(args, 2, "action next|previous|none");
    // Reads the element's raw map from the draft and works on a mutable copy, so the current draft
    // stays unchanged for undo.
    Map<String, Object> pages = PanelDefinition.map(s.draft.raw.get("pages"));
    Map<String, Object> elements = PanelDefinition.map(PanelDefinition.map(pages.get(s.page)).get("elements"));
    Map<String, Object> next = PanelDefinition.mutable(
        PanelDefinition.map(elements.get(s.element)));
    // Removing actions means the single action replaces any multi-action list the element had.
    next.put("action", args[1]); next.put("value", value); next.remove("actions");
    // Path without the trailing dot addresses the whole element map
    replace(s, s.draft.with(prefix(s).substring(0, prefix(s).length() - 1), next));
  }

  /**
   * Any second word except list is treated as an edit, and InteractionEffects.edit interprets it.
   * The list is stored in encoded form. With no second word or list, the actions are printed
   * numbered from 1, matching the indices suggested for remove.
   */
  private void actions(Session s, String[] args) {
    if (args.length >= 2 && !args[1].equals("list")) {
      List<InteractionEffects.Action> list = InteractionEffects.edit(
          selected(s).actions(), args[1], Arrays.copyOfRange(args, 2, args.length));
      set(s, prefix(s) + "actions", list.stream().map(InteractionEffects.Action::encode).toList());
      return;
    }
    List<InteractionEffects.Action> list = selected(s).actions();
    for (int i = 0; i < list.size(); i++)
      s.player.sendMessage((i + 1) + ". " + list.get(i).type() + " " + list.get(i).value());
  }

  /**
   * Strength defaults to 0.15 and ticks to 8 when omitted; parse errors reach onCommand's catch.
   */
  private void clickAnimation(Session s, String[] args) {
    if (args.length < 2 || args.length > 4)
      throw new IllegalArgumentException("/hpanel clickanimation <none|press|pop|shake> [strength 0..0.5] [ticks 2..60]");
    InteractionEffects.Visual visual = selected(s).visual().withClick(args[1],
        args.length > 2 ? Double.parseDouble(args[2]) : 0.15,
        args.length > 3 ? Integer.parseInt(args[3]) : 8);
    set(s, prefix(s) + "click-animation", visual.clickMap());
  }

  private void animation(Session s, String[] args) {
    // A bare animation or animation list prints the draft's animations and the element's current
    // one.
    if (args.length == 1 || args.length == 2 && args[1].equals("list")) {
      s.player.sendMessage("Animations: " + s.draft.animations.keySet() + "; selected: " + selected(s).animation());
      return;
    }
    // Either use <name> or a single unknown word, as in animation fade, assigns an animation; none
    // clears it. A lone duration, loop or easing goes to the else branch and fails the
    // argument-count check.
    if (args[1].equals("use") || args.length == 2 && !List.of("duration", "loop", "easing").contains(args[1])) {
      String name;
      if (args[1].equals("use")) { length(args, 3, "animation use <name|none>"); name = args[2]; }
      else name = args[1];
      set(s, prefix(s) + "animation", name.equals("none") ? "" : name);
    } else {
      // Edits the named animation shared by every element that uses it, as in
      // animations.fade.duration. An element must have an animation selected first.
      length(args, 3, "animation duration|loop|easing <value>"); String name = selected(s).animation();
      if (name.isEmpty()) throw new IllegalArgumentException("Select an animation first: /hpanel animation use <name>");
      Object value = switch (args[1]) {
        case "duration" -> Double.valueOf(args[2]);
        case "loop" -> flag(args[2]);
        case "easing" -> args[2];
        default -> throw new IllegalArgumentException("Use /hpanel help animation");
      };
      set(s, "animations." + name + "." + args[1], value);
    }
  }

  /**
   * Every failure below becomes a Panel: message, and the method always returns true.
   */
  @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    if (!WaxedPermissions.holograms(sender, "admin")) {
      sender.sendMessage("No permission");
      return true;
    }
    try {
      // Only the subcommand is lowercased; panel ids, page names and values keep their case.
      if (args.length > 0) args[0] = args[0].toLowerCase(Locale.ROOT);
      if (args.length == 0 || args[0].equals("help")) {
        help(sender, args.length > 1 ? args[1] : "");
      } else if (args[0].equals("demo")) {
        if (sender instanceof Player player) demo(player, args);
        else throw new IllegalArgumentException("Demo placement requires a player");
      } else switch (args[0]) {
        // Shows stored names together with the store's load errors.
        case "list" -> { length(args, 1, "list"); sender.sendMessage("Panels: " + runtime.store.names() + "; errors: " + runtime.store.errors()); }
        // Reload runs asynchronously; reply brings the result back onto a scheduler thread.
        case "reload" -> { length(args, 1, "reload"); runtime.reload().whenComplete((v, e) -> reply(sender,
            e == null ? "Panel files reloaded" : "Reload rejected; active panels retained: " + e.getMessage())); }
        case "page" -> { length(args, 3, "page <panel> <page>");
          if (sender instanceof Player viewer) { runtime.page(viewer, args[1], args[2]); sender.sendMessage("Your page changed"); }
          else throw new IllegalArgumentException("Run /hpanel page as a player"); }
        // Creates a panel from the example template, anchored to an existing hologram that
        // requireHologramId resolves, and saves it at revision 0.
        case "create" -> { length(args, 3, "create <panel> <existing-hologram>"); AsyncYamlStore.name(args[1]);
          if (runtime.store.names().contains(args[1])) throw new IllegalArgumentException("Panel exists");
          YamlConfiguration yaml = new YamlConfiguration();
          try (InputStreamReader reader = new InputStreamReader(Objects.requireNonNull(runtime.plugin.getResource("panel-example.yml")), StandardCharsets.UTF_8)) { yaml.load(reader); }
          Map<String, Object> raw = PanelDefinition.map(yaml.get("payload")); raw.put("anchor", runtime.plugin.requireHologramId(args[2]));
          runtime.save(args[1], new PanelDefinition(raw), 0).whenComplete((v, e) -> reply(sender,
              e == null ? "Panel created: " + args[1] + ". /hpanel edit " + args[1] : "Create failed: " + e.getMessage())); }
        default -> {
          // edit @a replays the whole command once per stored panel in name order, each copy
          // taking the normal edit path with @a replaced by the panel id.
          if (args[0].equals("edit") && args.length >= 3 && args[1].equalsIgnoreCase("@a")) {
            for (String id : new TreeSet<>(runtime.store.names())) {
              String[] each = args.clone(); each[1] = id; onCommand(sender, command, label, each);
            }
            return true;
          } else if (!(sender instanceof Player) && args[0].equals("edit")) return consoleEdit(sender, args);
          else if (sender instanceof Player player) {
            if (args[0].equals("edit") || args[0].equals("draft")) {
              if (args.length < 2) throw new IllegalArgumentException("Use /hpanel edit <panel> [setting] [value]");
              // A player has at most one session, so opening another panel must first settle the
              // current one.
              if (sessions.containsKey(player.getUniqueId())) {
                Session active = sessions.get(player.getUniqueId());
                // Reopening the same panel reuses the session, unless draft is asked for on an
                // automatic session, which then switches to a new manual one.
                if (active.id.equals(args[1]) && (!args[0].equals("draft") || !active.automatic)) {
                  // Extra words after the panel id run as their own subcommand against the
                  // session.
                  if (args.length > 2) return onCommand(sender, command, label, Arrays.copyOfRange(args, 2, args.length));
                  status(active); return true;
                }
                // A manual draft blocks switching, because dropping it would discard unsaved
                // edits.
                if (!active.automatic)
                  throw new IllegalStateException("Confirm or cancel the current manual draft first");
                if (args[0].equals("draft") && active.saving)
                  throw new IllegalStateException("Wait for the automatic save before opening a manual draft");
                // An automatic session can be replaced freely; its queued saves still finish on
                // their own.
                sessions.remove(player.getUniqueId(), active);
              }
              runtime.beginDraft(() -> {
                // edit gives an automatic session and draft a manual one, both loaded from the
                // stored definition.
                Session started = new Session(player, args[1], runtime.store.get(args[1]), !args[0].equals("draft"));
                sessions.put(player.getUniqueId(), started); status(started);
                player.sendMessage(started.automatic
                    ? "Automatic editor started. Every change saves immediately."
                    : "Manual draft started. Preview, then confirm or cancel.");
              });
              // Trailing setting and value words are dispatched as their own subcommand.
              if (args.length > 2) return onCommand(sender, command, label, Arrays.copyOfRange(args, 2, args.length));
              return true;
            }
            Session s = sessions.get(player.getUniqueId());
            if (s == null) throw new IllegalStateException("Start /hpanel edit <panel> first");
            // Display settings are checked before subcommand names, so a word in both lists goes
            // to displaySetting.
            if (displaySetting(args[0])) displaySetting(s, args, false);
            else switch (args[0]) {
              // menu is status followed by the edit help page.
              case "status", "menu" -> { length(args, 1, "status"); status(s); if (args[0].equals("menu")) help(player, "edit"); }
              // Checks page and element before changing the selection. The selection lives only in
              // the session and takes no part in undo history.
              case "select" -> { if (args.length < 2 || args.length > 3) throw new IllegalArgumentException("Use /hpanel select <page> [element]");
                List<PanelDefinition.Element> elements = s.draft.pages.get(args[1]);
                if (elements == null) throw new IllegalArgumentException("Unknown page: " + args[1]);
                String element = args.length == 3 ? args[2] : elements.getFirst().id();
                if (elements.stream().noneMatch(e -> e.id().equals(element)))
                  throw new IllegalArgumentException("Unknown element: " + element);
                s.page = args[1]; s.element = element; s.previewState = null; status(s); }
              case "elements" -> { if (args.length > 2) throw new IllegalArgumentException("Use /hpanel elements [page]");
                String page = args.length == 2 ? args[1] : s.page;
                List<PanelDefinition.Element> elements = s.draft.pages.get(page);
                if (elements == null) throw new IllegalArgumentException("Unknown page: " + page);
                player.sendMessage("Pages: " + s.draft.pages.keySet());
                player.sendMessage(page + ": " + elements.stream().map(PanelDefinition.Element::id).toList()); }
              // Same as a panel-level setting, but written under the selected element.
              case "element" -> { if (args.length < 3 || !displaySetting(args[1])) throw new IllegalArgumentException("Use /hpanel element <setting> <value>");
                displaySetting(s, Arrays.copyOfRange(args, 1, args.length), true); }
              case "text" -> set(s, prefix(s) + "text", tail(args, 1));
              case "hover" -> hover(s, args);
              case "action" -> action(s, args);
              case "actions" -> actions(s, args);
              case "clickanimation" -> clickAnimation(s, args);
              case "animation" -> animation(s, args);
              // With no argument the preview flag toggles; the cached state is dropped either way.
              case "preview" -> { if (args.length > 2) throw new IllegalArgumentException("Use /hpanel preview [on|off]");
                s.preview = args.length == 2 ? flag(args[1]) : !s.preview; s.previewState = null; player.sendMessage("Private preview: " + s.preview); }
              // The value is parsed as YAML: [0,1,0] becomes a list, true a Boolean and 2 a
              // number, and with() writes it at the raw path.
              case "set" -> { if (args.length < 3) throw new IllegalArgumentException("Use /hpanel set <path> <YAML value>");
                YamlConfiguration yaml = new YamlConfiguration(); yaml.loadFromString("value: " + tail(args, 2));
                set(s, args[1], yaml.get("value")); }
              case "undo", "redo" -> { length(args, 1, args[0]); history(s, args[0].equals("undo")); }
              case "confirm" -> { length(args, 1, "confirm"); confirm(s); }
              case "cancel" -> { length(args, 1, "cancel"); cancel(s); }
              default -> throw new IllegalArgumentException("Use /hpanel help");
            }
          } else throw new IllegalArgumentException("Interactive editing requires a player");
        }
      }
    } catch (Exception error) { sender.sendMessage("Panel: " + error.getMessage()); }
    return true;
  }

  /**
   * Sends from the player's entity task, or from the global task for console senders, so
   * asynchronous callbacks never message directly from their own thread.
   */
  private void reply(CommandSender sender, String message) {
    if (sender instanceof Player player) runtime.tasks.entity(player, () -> player.sendMessage(message));
    else runtime.tasks.global(() -> sender.sendMessage(message));
  }

  /**
   * Suggests words for the argument being typed, filtered by its prefix. Lookups that fail yield
   * no suggestions instead of an error.
   */
  @Override public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
    if (!WaxedPermissions.holograms(sender, "admin") || args.length == 0) return List.of();
    try {
      // Clones the array so lowercasing never changes the array Bukkit passed in.
      args = args.clone(); args[0] = args[0].toLowerCase(Locale.ROOT);
      Session s = sender instanceof Player p ? sessions.get(p.getUniqueId()) : null;
      List<String> result = new ArrayList<>();
      // The inline edit form: the third argument is a display setting, and the fourth is its
      // value.
      if (args.length >= 3 && args[0].equalsIgnoreCase("edit")) {
        String part = args[args.length - 1].toLowerCase(Locale.ROOT);
        List<String> options = args.length == 3 ? DISPLAY_COMMANDS
            : args.length == 4 ? displaySuggestions(args[2]) : List.of();
        // The fourth to sixth arguments of moveto get coordinate hints 0 to 2.
        if (args[2].equalsIgnoreCase("moveto") && args.length >= 4 && args.length <= 6)
          options = TabHints.coordinate(sender, args.length - 4);
        return options.stream().filter(x -> x.toLowerCase(Locale.ROOT).startsWith(part)).toList();
      }
      // The first argument offers subcommands and bare display settings together.
      if (args.length == 1) { result.addAll(COMMANDS); result.addAll(DISPLAY_COMMANDS); }
      else if (args.length == 2 && displaySetting(args[0])) result.addAll(displaySuggestions(args[0]));
      else if (args.length == 2) switch (args[0]) {
        case "help" -> result.addAll(TOPICS);
        // @a is offered only for edit, the only subcommand that expands it.
        case "edit", "draft", "page" -> { result.addAll(runtime.store.names());
          if (args[0].equals("edit")) result.add("@a"); }
        case "select", "elements" -> { if (s != null) result.addAll(s.draft.pages.keySet()); }
        case "element" -> result.addAll(DISPLAY_COMMANDS);
        case "hover" -> result.addAll(HOVER);
        case "action" -> result.addAll(ACTIONS);
        case "actions" -> result.addAll(List.of("add", "remove", "clear", "list"));
        case "clickanimation" -> result.addAll(List.of("none", "press", "pop", "shake"));
        case "preview" -> result.addAll(List.of("on", "off"));
        case "animation" -> { result.addAll(List.of("list", "use", "none", "duration", "loop", "easing"));
          if (s != null) result.addAll(s.draft.animations.keySet()); }
        // Raw paths are suggested only with an open session, because element paths depend on the
        // current selection.
        case "set" -> { if (s != null) {
            result.addAll(List.of("billboard", "scale", "position", "rotation-yaw", "rotation-pitch",
                "rotation-roll", "view-distance", "initial-page"));
            for (String setting : PanelAppearance.SETTINGS) {
              result.add("display." + PanelAppearance.key(setting));
              result.add(prefix(s) + "display." + PanelAppearance.key(setting));
            }
            for (String field : List.of("text", "position", "scale", "width", "height", "action", "value", "animation"))
              result.add(prefix(s) + field);
            for (String field : HOVER) result.add(prefix(s) + "hover." + field);
            for (String name : s.draft.animations.keySet())
              for (String field : List.of("duration", "loop", "easing", "keyframes"))
                result.add("animations." + name + "." + field);
          }
        }
        default -> { }
      } else if (args.length == 3) switch (args[0]) {
        case "create" -> result.addAll(runtime.plugin.holoIds());
        // store.get on an unknown panel may throw; the catch below turns that into no suggestions.
        case "page" -> result.addAll(runtime.store.get(args[1]).pages.keySet());
        case "select" -> { if (s != null && s.draft.pages.containsKey(args[1])) result.addAll(s.draft.pages.get(args[1]).stream().map(PanelDefinition.Element::id).toList()); }
        case "element" -> { result.addAll(displaySuggestions(args[1]));
          if (PanelAppearance.SETTINGS.contains(args[1])) result.add("inherit"); }
        case "action" -> { if (s != null && args[1].equals("page")) result.addAll(s.draft.pages.keySet());
          if (args[1].equals("sound")) result.addAll(InteractionEffects.sounds()); }
        case "actions" -> { if (args[1].equals("add")) result.addAll(ACTIONS);
          // Remove indices run 1 to the number of actions, matching the numbering printed by
          // actions list.
          if (args[1].equals("remove") && s != null) for (int i = 1; i <= selected(s).actions().size(); i++) result.add(String.valueOf(i)); }
        case "hover" -> { switch (args[1]) {
            case "scale" -> result.addAll(List.of("1", "1.2", "1.5"));
            case "forward" -> result.addAll(List.of("0", "0.1", "0.2"));
            case "ticks" -> result.addAll(List.of("4", "8", "20"));
            case "color" -> result.addAll(List.of("none", "#ffffff", "#ffaa00", "#55ffff"));
            case "sound" -> { result.add("none"); result.addAll(InteractionEffects.sounds()); }
            case "tooltip" -> result.add("none");
            default -> { }
          } }
        case "animation" -> { switch (args[1]) {
            case "use" -> { result.add("none"); if (s != null) result.addAll(s.draft.animations.keySet()); }
            case "duration" -> result.addAll(List.of("20", "40", "60"));
            case "loop" -> result.addAll(List.of("true", "false"));
            case "easing" -> result.addAll(List.of("smooth", "linear", "step"));
            default -> { }
          } }
        default -> { }
      }
      // The value slot of actions add: sound names or page names.
      if (args.length == 4 && args[0].equals("actions") && args[1].equals("add")) {
        if (args[2].equals("sound")) result.addAll(InteractionEffects.sounds());
        if (args[2].equals("page") && s != null) result.addAll(s.draft.pages.keySet());
      }
      if (args.length == 2 && List.of("create", "demo").contains(args[0]))
        result.add(args[0].equals("demo") ? "waxed-demo" : "new_panel");
      if (args.length == 3 && args[0].equals("hover") && args[1].equals("lift"))
        result.addAll(TabHints.effect("lift"));
      if (args[0].equals("clickanimation") && args.length >= 3 && args.length <= 4
          && !args[1].equals("none"))
        result.addAll(TabHints.effect(args.length == 3 ? "strength" : "ticks"));
      if (args.length == 3 && args[0].equals("action") && args[1].equals("command"))
        result.addAll(TabHints.commands(sender));
      if (args.length == 4 && args[0].equals("actions") && args[1].equals("add") && args[2].equals("command"))
        result.addAll(TabHints.commands(sender));
      // Value hints for set come from the path. For example, display.glow ends in glow, which
      // yields true and false.
      if (args.length == 3 && args[0].equals("set")) {
        String key = args[1];
        if (key.equals("initial-page") && s != null) result.addAll(s.draft.pages.keySet());
        else if (key.endsWith(".loop")) result.addAll(TabHints.BOOLEAN);
        else if (key.endsWith(".easing")) result.addAll(List.of("linear", "smooth", "step"));
        else if (key.endsWith("position")) result.add("[0,0,0]");
        else result.addAll(displaySuggestions(key.substring(key.lastIndexOf('.') + 1)));
      }
      // Argument index holding the sound name; the next two take volume and pitch
      int soundValue = args.length >= 2 && args[0].equals("action") && args[1].equals("sound") ? 3
          : args.length >= 3 && args[0].equals("actions") && args[1].equals("add") && args[2].equals("sound") ? 4
          : args.length >= 2 && args[0].equals("hover") && args[1].equals("sound") ? 3 : -1;
      // Example: /hpanel action sound NAME gets volume hints while the next argument is typed,
      // when four arguments are present; at five, the next line offers pitch.
      if (soundValue > 0 && args.length == soundValue + 1) result.addAll(List.of("0.5", "1", "2"));
      if (soundValue > 0 && args.length == soundValue + 2) result.addAll(List.of("0.5", "1", "1.5", "2"));
      // Prefix matching ignores case, and duplicates from overlapping sources are removed.
      String partial = args[args.length - 1].toLowerCase(Locale.ROOT);
      return result.stream().distinct().filter(x -> x.toLowerCase(Locale.ROOT).startsWith(partial)).toList();
    } catch (RuntimeException unavailable) { return List.of(); }
  }

  /**
   * Leaving drops the session without cancelling its saves; their callbacks still run.
   */
  @EventHandler public void quit(PlayerQuitEvent event) { sessions.remove(event.getPlayer().getUniqueId()); }
  /**
   * A world change also ends editing, including any unsaved manual draft.
   */
  @EventHandler public void world(PlayerChangedWorldEvent event) { sessions.remove(event.getPlayer().getUniqueId()); }

  /**
   * Forgets all sessions. Save callbacks already queued still run and send their messages.
   */
  @Override public void close() { HandlerList.unregisterAll(this); sessions.clear(); directSessions.clear(); }
}
