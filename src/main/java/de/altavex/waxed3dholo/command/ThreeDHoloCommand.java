/*
 * Parses the arguments of the /3dholo command, checks the sender's permission for each subcommand,
 * and then hands the work to the hologram manager, the model importer, the interaction handler or
 * the element editor. handleCommand chooses the subcommand from the first argument. Interaction
 * subcommands go to ModelInteractions, and edit/element go to ModelEditCommands; every other
 * subcommand runs a local handler. Handlers report back through msg, which always returns true.
 * Exceptions of type IllegalArgumentException or IllegalStateException from any handler reach
 * onCommand, which sends their text to the sender. Tab completion builds its candidates in
 * suggestions and then filters them by prefix and by the same permission nodes that commands use.
 */
package de.altavex.waxed3dholo.command;

import de.altavex.waxed3dholo.ThreeDHologramManager;
import de.altavex.waxed3dholo.editor.ThreeDHologramEditorGui;
import de.altavex.waxed3dholo.importer.ImportOptions;
import de.altavex.waxed3dholo.importer.ImportResult;
import de.altavex.waxed3dholo.importer.ModelImporter;
import de.altavex.waxed3dholo.model.DisplayDistance;
import de.altavex.waxed3dholo.model.ModelTemplate;
import de.altavex.waxed3dholo.model.ThreeDHologram;
import de.altavex.waxed3dholo.renderer.ModelInteractions;
import de.altavex.waxed3dholo.storage.StorageException;
import de.altavex.waxedcore.bukkit.WaxedPermissions;
import de.altavex.waxedcore.command.TabHints;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves as both executor and tab completer, so the subcommand names and permission nodes appear
 * in handleCommand, allowed and suggestions, and they must be kept in step by hand.
 */
public final class ThreeDHoloCommand implements CommandExecutor, TabCompleter {
    private final ThreeDHologramManager manager;
    private final ModelEditCommands commandEditor;
    private final ModelImporter importer;
    private final ModelInteractions interactions;

    public ThreeDHoloCommand(ThreeDHologramManager manager, ThreeDHologramEditorGui gui, ModelImporter importer, ModelInteractions interactions) {
        this.manager = manager;
        // The element editor is built here from the manager and the GUI, so this command owns its
        // only instance.
        this.commandEditor = new ModelEditCommands(manager, gui);
        this.importer = importer;
        this.interactions = interactions;
    }

    @Override
    public boolean onCommand(CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
        // Handlers signal bad input by throwing, and this catch turns each such exception into a
        // chat message. For example, viewDistance rethrows a failed save after it has rolled back
        // its change.
        try {
            return handleCommand(sender, command, label, args);
        } catch (IllegalArgumentException | IllegalStateException failure) {
            return msg(sender, failure.getMessage());
        }
    }

    private boolean handleCommand(CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
        // A bare /3dholo or /3dholo help prints the usage list before any permission check, so
        // help is open to everyone.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) return help(sender);
        String sub = args[0].toLowerCase(Locale.ROOT);
        // Names are lowercased through clean, so "Tower" and "tower" refer to the same hologram. A
        // missing second argument gives "", which validName and the lookups reject.
        String name = args.length >= 2 ? clean(args[1]) : "";
        // previewimport keeps the raw second argument so the file name's case survives. The import
        // subcommand reads args[1] directly for the same reason.
        if (sub.equals("previewimport") && args.length >= 2) name = args[1];
        // These subcommands pass the whole argument array to ModelInteractions. demo needs the
        // create node and the rest need edit. Because of the short-circuit &&, the delegate never
        // runs once requires has refused.
        if (List.of("actions","hovermove","clickanimation","autorotate","hoverrotate","hover","hoverglow","interaction","demo").contains(sub))
            return requires(sender, sub.equals("demo") ? "create" : "edit") && interactions.command(sender, args);
        if (sub.equals("edit") || sub.equals("element")) return requires(sender, "edit") && commandEditor.execute(sender, args);
        // If requires fails, the result is false, which Bukkit treats as a failed command. Every
        // other path returns true through msg or help. Unknown subcommands fall back to the help
        // text.
        return switch (sub) {
            case "create" -> requires(sender, "create") && create(sender, name, args);
            case "delete", "remove" -> requires(sender, "delete") && delete(sender, name);
            case "move", "movehere" -> requires(sender, "move") && moveHere(sender, name);
            case "teleport", "tp" -> requires(sender, "move") && teleport(sender, name);
            case "list" -> requires(sender, "list") && list(sender);
            case "rename" -> requires(sender, "edit") && rename(sender, args);
            case "clone" -> requires(sender, "create") && clone(sender, args);
            case "info" -> requires(sender, "list") && info(sender, name);
            case "view_distance", "viewdistance", "visibility_distance" -> requires(sender, "edit") && viewDistance(sender, name, args);
            case "show" -> requires(sender, "edit") && setVisible(sender, name, true);
            case "hide" -> requires(sender, "edit") && setVisible(sender, name, false);
            case "save" -> requires(sender, "admin") && save(sender);
            case "reload" -> requires(sender, "admin") && reload(sender);
            case "import" -> requires(sender, "import") && importFile(sender, args);
            case "importall" -> requires(sender, "import") && importAll(sender);
            case "imports" -> requires(sender, "import") && listImports(sender);
            case "importinfo" -> requires(sender, "import") && importInfo(sender, name);
            case "reimport" -> requires(sender, "import") && reimport(sender, name);
            case "cancelimport" -> requires(sender, "import") && cancelImport(sender, name);
            case "previewimport" -> requires(sender, "import") && previewImport(sender, name);
            case "models" -> requires(sender, "list") && listModels(sender);
            case "modelinfo" -> requires(sender, "list") && modelInfo(sender, name);
            case "deletemodel" -> requires(sender, "delete") && deleteModel(sender, name);
            default -> help(sender);
        };
    }

    /**
     * Either the module permission node from WaxedPermissions or the blanket hologramplugin.3dholo
     * permission grants access. On refusal the sender is told before false is returned.
     */
    private boolean requires(CommandSender sender, String node) {
        if (WaxedPermissions.models(sender, node) || sender.hasPermission("hologramplugin.3dholo")) return true;
        msg(sender, "No permission."); return false;
    }

    /**
     * With a third argument the hologram is built from a stored model template; otherwise it
     * starts empty. A StorageException from the template path, such as an unknown model, is shown
     * as a message. In both paths a null result from the manager is reported as a cancellation.
     */
    private boolean create(CommandSender sender, String name, String[] args) {
        if (!(sender instanceof Player player)) return msg(sender, "Only players can use this.");
        if (!validName(name)) return msg(sender, "Use /3dholo create <name> [model]");
        // The duplicate check runs before any template lookup, so an existing name is refused even
        // when the model is unknown.
        if (manager.exists(name)) return msg(sender, "A 3D hologram named " + name + " already exists.");
        if (args.length >= 3) {
            String model = clean(args[2]);
            try {
                ThreeDHologram hologram = manager.createFromTemplate(name, player.getLocation(), model);
                if (hologram == null) return msg(sender, "Creation was cancelled by another plugin.");
                return msg(sender, "Created " + name + " from model " + model + " with " + hologram.getElements().size() + " element(s).");
            } catch (StorageException missing) { return msg(sender, missing.getMessage()); }
        }
        ThreeDHologram hologram = manager.create(name, player.getLocation());
        if (hologram == null) return msg(sender, "Creation was cancelled by another plugin.");
        return msg(sender, "Created empty 3D hologram " + name + ". Use /3dholo edit " + name + " to add elements.");
    }
    /**
     * Existence is checked first, so a false from manager.delete is reported as a cancellation and
     * not as a missing hologram.
     */
    private boolean delete(CommandSender s,String n){if(!manager.exists(n))return msg(s,"3D hologram not found.");if(!manager.delete(n))return msg(s,"Deletion was cancelled by another plugin.");return msg(s,"Deleted "+n+".");}
    private boolean moveHere(CommandSender s,String n){if(!(s instanceof Player p))return msg(s,"Only players can use this.");if(!manager.exists(n))return msg(s,"3D hologram not found.");if(!manager.move(n,p.getLocation()))return msg(s,"Move was cancelled by another plugin.");return msg(s,"Moved "+n+".");}
    /**
     * The teleport is asynchronous and prints no confirmation; only a missing hologram produces a
     * message.
     */
    private boolean teleport(CommandSender s,String n){if(!(s instanceof Player p))return msg(s,"Only players can use this.");return manager.get(n).map(h->{p.teleportAsync(h.getLocation());return true;}).orElseGet(()->msg(s,"3D hologram not found."));}
    /**
     * Copies the manager's collection before listing it and prints one line per hologram, with
     * coordinates rounded to two decimals.
     */
    private boolean list(CommandSender s){var all=new ArrayList<>(manager.getAll());if(all.isEmpty())return msg(s,"No 3D holograms.");msg(s,"3D holograms ("+all.size()+"):");for(var h:all){Location l=h.getLocation();msg(s,"- "+h.getId()+" | "+l.getWorld().getName()+" | X "+round(l.getX())+" | Y "+round(l.getY())+" | Z "+round(l.getZ()));}return true;}
    /**
     * The new name is validated before the old one is looked up, so a bad target name is reported
     * first. A null from manager.rename is reported as a failure to rename.
     */
    private boolean rename(CommandSender s,String[] a){if(a.length<3)return msg(s,"Use /3dholo rename <name> <new name>");String o=clean(a[1]),n=clean(a[2]);if(!validName(n))return msg(s,"Invalid name: use letters, digits, _ or - (max 64).");if(!manager.exists(o))return msg(s,"3D hologram not found.");if(manager.exists(n))return msg(s,"A 3D hologram named "+n+" already exists.");return manager.rename(o,n)!=null?msg(s,"Renamed "+o+" to "+n+"."):msg(s,"Could not rename "+o+".");}
    /**
     * Uses the same check order as rename. Here a null from manager.clone is reported as a
     * cancellation by another plugin.
     */
    private boolean clone(CommandSender s,String[] a){if(a.length<3)return msg(s,"Use /3dholo clone <name> <new name>");String o=clean(a[1]),n=clean(a[2]);if(!validName(n))return msg(s,"Invalid name: use letters, digits, _ or - (max 64).");if(!manager.exists(o))return msg(s,"3D hologram not found.");if(manager.exists(n))return msg(s,"A 3D hologram named "+n+" already exists.");return manager.clone(o,n)!=null?msg(s,"Cloned "+o+" to "+n+"."):msg(s,"Cloning was cancelled by another plugin.");}

    private boolean viewDistance(CommandSender s,String n,String[] a){
        // Needs exactly three arguments; an extra token is rejected and not ignored.
        if(a.length != 3) return msg(s,"Use /model view_distance <name> <blocks>");
        float blocks;
        // Float.parseFloat accepts forms such as "64", "64.5" or "6.4e1", so all three give 64 or
        // 64.5 blocks.
        try{blocks=Float.parseFloat(a[2]);}catch(NumberFormatException ex){return msg(s,"Distance must be a number.");}
        DisplayDistance.multiplier(blocks);
        var hologram=manager.get(n).orElse(null); if(hologram==null) return msg(s,"3D hologram not found.");
        // The old range is kept so that a failed save can restore it and memory does not drift
        // from what is stored.
        float old=hologram.getViewRange(); hologram.setViewRange(blocks);
        // The exception is rethrown after the rollback, and onCommand turns it into the sender's
        // message. The renderer is only updated once the save has succeeded.
        try{manager.saveAll();}catch(IllegalStateException ex){hologram.setViewRange(old);throw ex;}
        manager.renderer().updateViewDistance(hologram);
        return msg(s,"View distance for "+n+" set to "+blocks+" blocks. Element limits still apply.");
    }
    /**
     * Prints location, element count, view range, template and flags. A null or blank template
     * name is shown as "none".
     */
    private boolean info(CommandSender s,String n){return manager.get(n).map(h->{Location l=h.getLocation();msg(s,n+": "+l.getWorld().getName()+" "+round(l.getX())+" "+round(l.getY())+" "+round(l.getZ()));msg(s,"Elements: "+h.getElements().size());msg(s,"View distance: "+h.getViewRange()+" blocks (element limits also apply).");msg(s,"Model template: "+(h.getModelTemplate()==null||h.getModelTemplate().isBlank()?"none":h.getModelTemplate()));msg(s,"Visible: "+h.isVisible()+", enabled: "+h.isEnabled());return true;}).orElseGet(()->msg(s,"3D hologram not found."));}
    /**
     * The existence check comes first, so setVisible is only called for a known hologram.
     */
    private boolean setVisible(CommandSender s,String n,boolean v){if(!manager.exists(n))return msg(s,"3D hologram not found.");manager.setVisible(n,v);return msg(s,n+(v?" is now shown.":" is now hidden."));}
    private boolean save(CommandSender s){manager.saveAll();return msg(s,"Saved all 3D holograms.");}
    private boolean reload(CommandSender s){manager.loadAll();return msg(s,"Reloaded 3D holograms.");}

    private boolean importFile(CommandSender sender, String[] args) {
        // The file argument keeps its case, and the model name is lowercased. Everything from
        // index 3 onward is handed to ImportOptions.parse as flags.
        if (args.length < 3) return msg(sender, "Use /3dholo import < file> <model> [options]");
        String file = args[1], model = clean(args[2]);
        ImportOptions options = ImportOptions.parse(args, 3);
        // The import runs as a task passed to importer.submit. This method does not look at its
        // result and always returns true.
        importer.submit(sender, () -> importer.importFile(file, model, options));
        return true;
    }

    private boolean importAll(CommandSender sender) {
        importer.submit(sender, () -> {
            var results = importer.importAll();
            // Counts successes and then joins failure messages with "; ". For example, three files
            // with one failure gives "Imported 2/3 files. " followed by that failure's message.
            long ok = results.stream().filter(ImportResult::success).count();
            // The summary is always wrapped as a successful result with a null second argument,
            // even when every file failed.
            return ImportResult.ok("Imported " + ok + "/" + results.size() + " files. " + results.stream().filter(r -> !r.success()).map(ImportResult::message).collect(Collectors.joining("; ")), null);
        });
        return true;
    }
    /**
     * Prints a single message, either the fixed empty notice or the importable file names joined
     * by commas.
     */
    private boolean listImports(CommandSender sender) { var files=importer.listImportableFiles(); return msg(sender, files.isEmpty()?"No files in models/imports/.":"Import files: "+String.join(", ",files)); }
    /**
     * Shows where a template came from, its element count and its width x height x depth, each
     * rounded to two decimals.
     */
    private boolean importInfo(CommandSender sender,String template){return manager.templateManager().get(template).map(t->{msg(sender,template+" source: "+t.getSourceFile()+" ("+t.getSourceFormat()+")");msg(sender,"Elements: "+t.getElements().size());msg(sender,"Bounds: "+round(t.getBoundsWidth())+" x "+round(t.getBoundsHeight())+" x "+round(t.getBoundsDepth()));return true;}).orElseGet(()->msg(sender,"Model not found. Use /3dholo models to list imported models."));}
    /**
     * Re-runs the import from the template's recorded source file under the same template name. It
     * uses default options with replace switched on so the existing template is overwritten.
     */
    private boolean reimport(CommandSender sender,String template){return manager.templateManager().get(template).map(t->{importer.submit(sender,()->importer.importFile(t.getSourceFile(),template,ImportOptions.defaults().withReplace(true)));return true;}).orElseGet(()->msg(sender,"Model not found."));}
    /**
     * The lookup key is the lowercased argument, so it has to match the name the import was
     * registered under.
     */
    private boolean cancelImport(CommandSender sender,String file){return msg(sender,importer.cancel(file)?"Cancelled import of "+file+".":"No import currently running for "+file+".");}
    private boolean previewImport(CommandSender sender,String file){importer.submit(sender,()->importer.preview(file));return true;}
    private boolean listModels(CommandSender sender){var names=manager.templateManager().getAll().stream().map(ModelTemplate::getName).toList();return msg(sender,names.isEmpty()?"No model templates.":"Models: "+String.join(", ",names));}
    /**
     * modelinfo is only an alias; it prints the same output as importInfo.
     */
    private boolean modelInfo(CommandSender sender,String template){return importInfo(sender,template);}
    /**
     * Deletion is refused while an import for that name is running, then existence is checked, and
     * only then is the template deleted. A false from delete is reported as a failure.
     */
    private boolean deleteModel(CommandSender sender,String template){if(importer.isImporting(template))return msg(sender,"Cancel the running import before deleting this model.");if(!manager.templateManager().exists(template))return msg(sender,"Model not found.");if(!manager.templateManager().delete(template))return msg(sender,"Could not delete model "+template+".");return msg(sender,"Deleted model "+template+" (backup kept in models/backups/).");}
    @SuppressWarnings("unused")
    private boolean reportImportResult(CommandSender sender, ImportResult result) {
        msg(sender, result.message());
        return result.success();
    }

    /**
     * The usage list includes the element editor's own lines via ModelEditCommands.help, placed
     * between info and show/hide.
     */
    private boolean help(CommandSender sender){msg(sender,"/3dholo demo [name]");msg(sender,"/3dholo actions <model> <element|all> <add|remove|clear|list> [type] [value]");msg(sender,"/3dholo hovermove <model> <element|all> <scale|lift|forward|ticks|sound> <value>");msg(sender,"/3dholo clickanimation <model> <element|all> <none|press|pop|shake> [strength] [ticks]");msg(sender,"/3dholo autorotate|hoverrotate <model> <element|all> <on|off> [degrees/second]");msg(sender,"/3dholo hover <model> <element|all> <text|off>");msg(sender,"/3dholo hoverglow <model> <element|all> <on|off> [#RRGGBB]");msg(sender,"/3dholo interaction <model> <element|all> <none|message|command> [value]");msg(sender,"/3dholo create <name> [model]");msg(sender,"/3dholo delete|remove <name>");msg(sender,"/3dholo move|movehere <name>");msg(sender,"/3dholo teleport|tp <name>");msg(sender,"/3dholo list");msg(sender,"/3dholo rename <name> <new name>");msg(sender,"/3dholo clone <name> <new name>");msg(sender,"/3dholo info <name>");ModelEditCommands.help(sender);msg(sender,"/3dholo show|hide <name>");msg(sender,"/model view_distance <name> <blocks> (1-1024)");msg(sender,"/3dholo save");msg(sender,"/3dholo reload");msg(sender,"/3dholo import < file> <model> [--scale ..] [--palette ..]");msg(sender,"/3dholo importall");msg(sender,"/3dholo imports");msg(sender,"/3dholo importinfo <model>");msg(sender,"/3dholo reimport <model>");msg(sender,"/3dholo previewimport < file>");msg(sender,"/3dholo cancelimport <model>");msg(sender,"/3dholo models");msg(sender,"/3dholo modelinfo <model>");msg(sender,"/3dholo deletemodel <model>");return true;}
    /**
     * Adds the plugin prefix with § color codes. It always returns true so handlers can end with
     * return msg(...).
     */
    static boolean msg(CommandSender sender,String text){sender.sendMessage("§8[§6Waxed3DHolo§8] §f"+text);return true;}
    private String clean(String value){return value==null?"":value.toLowerCase(Locale.ROOT);}
    /**
     * Applied after clean, so only lowercase letters, digits, underscore and hyphen are accepted,
     * with a length of 1 to 64. The empty string fails.
     */
    private boolean validName(String v){return v.matches("[a-z0-9_-]{1,64}");}
    /**
     * Rounds to two decimals, half up: 12.3456 → 1234.56 → 1235 → 12.35.
     */
    static double round(double v){return Math.round(v*100.0)/100.0;}

    @Override public List<String> onTabComplete(CommandSender sender, org.bukkit.command.Command command, String alias, String[] args) {
        if (args.length == 0) return List.of();
        String current = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // Keeps only candidates that start with the last typed token, ignoring case. For the first
        // token each candidate subcommand is checked against permissions. After that the typed
        // subcommand is checked, so a sender without access to it gets no suggestions at all. The
        // results are de-duplicated and sorted.
        return suggestions(sender, command, alias, args).stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(current)).filter(value -> allowed(sender, args.length == 1 ? value : args[0])).distinct().sorted().toList();
    }

    private boolean allowed(CommandSender sender, String sub) {
        // Maps a subcommand to its permission node. help needs none, and every unlisted name,
        // including rename, show, hide, view_distance and the interaction subcommands, falls
        // through to edit.
        String node = switch (sub.toLowerCase(Locale.ROOT)) { case "create", "demo", "clone" -> "create"; case "delete", "remove", "deletemodel" -> "delete"; case "move", "movehere", "teleport", "tp" -> "move"; case "list", "info", "models", "modelinfo" -> "list"; case "import", "importall", "imports", "importinfo", "reimport", "cancelimport", "previewimport" -> "import"; case "save", "reload" -> "admin"; case "help" -> ""; default -> "edit"; };
        return node.isEmpty() || WaxedPermissions.models(sender, node) || sender.hasPermission("hologramplugin.3dholo");
    }

    private List<String> suggestions(CommandSender sender, org.bukkit.command.Command command, String alias, String[] args) {
        // Only the first-argument list comes from here. The view distance aliases viewdistance and
        // visibility_distance are not offered, but they still work when typed.
        if (args.length == 1) return List.of("actions","hovermove","clickanimation","autorotate","hoverrotate","hover","hoverglow","interaction","demo","help","create","delete","remove","move","movehere","teleport","tp","list","rename","clone","info","edit","element","view_distance","show","hide","save","reload","import","importall","imports","importinfo","reimport","cancelimport","previewimport","models","modelinfo","deletemodel");
        String sub = args[0].toLowerCase(Locale.ROOT);
        if (sub.equals("edit") || sub.equals("element")) return commandEditor.complete(args);
        if (args.length == 2 && List.of("create","demo").contains(sub)) return List.of(sub.equals("demo") ? "waxed-3d-demo" : "new_model");
        // For import with at least four arguments, the token before the cursor decides the
        // suggestions. For example, "import f.obj m --palette" followed by a new token gives
        // palette names, "--object" gives nothing, and any other token gives the flag list again.
        if (sub.equals("import") && args.length >= 4) { String previous=args[args.length-2]; return switch(previous){case "--palette" -> importer.paletteNames(); case "--preset" -> manager.config().presetNames(); case "--scale","--resolution" -> TabHints.SCALE; case "--center","--optimize","--merge" -> TabHints.BOOLEAN; case "--max-elements" -> List.of("100","1000","10000"); case "--object" -> List.of(); default -> List.of("--scale","--resolution","--palette","--max-elements","--center","--optimize","--merge","--preset","--object","--item-mode","--block-mode","--replace");}; }
        // These positions expect a server command as the value, so they are handled before the
        // broader interaction delegation below.
        if ((args.length == 5 && sub.equals("interaction") && args[3].equals("command")) || (args.length == 6 && sub.equals("actions") && args[3].equals("add") && args[4].equals("command"))) return TabHints.commands(sender);
        // Any other position in an interaction subcommand is left to ModelInteractions.
        if (List.of("actions","hovermove","clickanimation","autorotate","hoverrotate","hover","hoverglow","interaction").contains(sub)) return interactions.complete(args);
        if (args.length == 2) {
            // Second-argument suggestions depend on the subcommand: hologram ids here, template
            // names or importable files below. The results are returned as mutable lists.
            if (List.of("delete","remove","move","movehere","teleport","tp","rename","clone","info","edit","element","view_distance","viewdistance","visibility_distance","show","hide").contains(sub)) return new ArrayList<>(manager.getAll().stream().map(ThreeDHologram::getId).toList());
            if (List.of("importinfo","reimport","cancelimport","modelinfo","deletemodel").contains(sub)) return new ArrayList<>(manager.templateManager().getAll().stream().map(ModelTemplate::getName).toList());
            if (List.of("import","previewimport").contains(sub)) return new ArrayList<>(importer.listImportableFiles());
        }
        if (args.length == 3 && List.of("view_distance","viewdistance","visibility_distance").contains(sub)) return List.of("16","32","64","128");
        // Suggests the source name with a _copy suffix as the new name.
        if (args.length == 3 && (sub.equals("rename") || sub.equals("clone"))) return List.of(args[1] + "_copy");
        // The third argument of create is a model template name.
        if (args.length == 3 && sub.equals("create")) return new ArrayList<>(manager.templateManager().getAll().stream().map(ModelTemplate::getName).toList());
        if (args.length == 3 && sub.equals("import")) return List.of("imported_model");
        return List.of();
    }
}
