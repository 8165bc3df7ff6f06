/*
 * Runs stored scenes separately for each viewer. The /scene subcommands edit scene definitions
 * through an asynchronous YAML store, while play, stop, pause, resume and speed create or control
 * a Session keyed by viewer UUID and scene name. A Session turns the steps into SceneTimeline
 * cues, opens one actor per target, and advances on a repeating task on the viewer's own
 * scheduler. A session ends when the viewer stops it, the timeline finishes, the viewer quits or
 * changes world, or an error occurs. The same play and stop paths back the API methods, which
 * return completion stages.
 */
package de.altavex.waxedcore.scene;

import de.altavex.waxedcore.api.OperationResult;
import de.altavex.waxedcore.api.WaxedSceneApi;
import de.altavex.waxedcore.command.CommandModel;
import de.altavex.waxedcore.command.TabHints;
import de.altavex.waxedcore.event.SceneStartEvent;
import de.altavex.waxedcore.event.SceneStopEvent;
import de.altavex.waxedcore.module.ModuleRegistry;
import de.altavex.waxedcore.persistence.AsyncYamlStore;
import de.altavex.waxedcore.scheduler.TaskScope;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.Particle;
import org.bukkit.Registry;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/** Viewer-local scene playback with one session per viewer and scene. */
public final class SceneRuntime implements WaxedSceneApi, Listener, AutoCloseable {
    /**
     * Record equality makes viewer plus scene the identity, so start can refuse a second session
     * for the same pair.
     */
    private record Key(UUID viewer, String scene) {}
    private final JavaPlugin plugin;
    private final SceneActors actors;
    private final AsyncYamlStore<SceneDefinition> store;
    /**
     * Viewer scheduler tasks and event handlers both read and write this map, so it is concurrent;
     * each Session removes only itself when it closes.
     */
    private final Map<Key, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Each Session takes a ticket from this scope, and closing the runtime closes the whole scope.
     */
    private final TaskScope tasks = new TaskScope();
    private final CommandModel commands = new CommandModel();

    /** Creates scene storage, the scene command, and viewer lifecycle listeners. */
    public SceneRuntime(JavaPlugin plugin, SceneActors actors) {
        this.plugin = plugin; this.actors = actors;
        store = new AsyncYamlStore<>(ModuleRegistry.coreData(plugin).resolve("scenes"), SceneDefinition.CODEC);
        // These listeners close a viewer's sessions when the viewer quits or changes world.
        Bukkit.getPluginManager().registerEvents(this, plugin);
        // The update function fails if the name is already taken; the duration defaults to 200
        // ticks, so "create intro" stores 200 ticks and no steps, while "create intro 400" stores
        // 400.
        add("create", 1,2,"create <name> [durationTicks]", (s,a)->save(s,a[0],o->{if(o!=null) throw new IllegalArgumentException("Scene already exists"); return new SceneDefinition(a.length==2?Long.parseLong(a[1]):200,List.of());}));
        // require rejects a missing scene; for an existing scene the operator returns null as the
        // new value.
        add("delete", 1,1,"delete <name>", (s,a)->save(s,a[0],o->{require(o);return null;}));
        // Names are sorted before display and each one is clickable to open the editor; the
        // session count covers all viewers.
        add("list", 0,0,"list", (s,a)->{heading(s,"Scenes");store.names().stream().sorted().forEach(n->s.sendMessage(Component.text(n+"  [edit]",NamedTextColor.AQUA).clickEvent(ClickEvent.runCommand("/scene edit "+n))));s.sendMessage("Active viewer sessions: "+sessions.size());});
        add("edit", 1,2,"edit <name> [page]", (s,a)->overview(s,a[0],a.length==2?Integer.parseInt(a[1]):1));
        add("info", 1,2,"info <name> [page]", (s,a)->overview(s,a[0],a.length==2?Integer.parseInt(a[1]):1));
        add("duration", 2,2,"duration <name> <ticks>", (s,a)->save(s,a[0],o->new SceneDefinition(Long.parseLong(a[1]),require(o).steps())));
        // Everything after the target becomes the argument list, so "add intro 20 message - Hello
        // there" yields tick 20, action message, target "-" and arguments [Hello, there]; the step
        // is validated before the store is touched.
        add("add", 4,64,"add <name> <tick> <action> <target|-> [arguments...]", (s,a)->{var step=new SceneDefinition.Step(Long.parseLong(a[1]),a[2].toLowerCase(Locale.ROOT),a[3],java.util.Arrays.asList(a).subList(4,a.length));validate(step);save(s,a[0],o->require(o).add(step));});
        // Step numbers are 1-based as shown by overview, so "remove intro 3" removes index 2.
        add("remove", 2,2,"remove <name> <stepNumber>", (s,a)->save(s,a[0],o->require(o).remove(Integer.parseInt(a[1])-1)));
        add("validate", 1,1,"validate <name>", (s,a)->{store.get(a[0]).steps().forEach(this::validate);s.sendMessage("Scene valid: "+a[0]);});
        // Each lambda captures its own loop value, so every subcommand passes its own action name
        // to operate.
        for (String name : List.of("play","stop","pause","resume"))
            add(name, 1,2,name+" <name> [player|@a]", (s,a)->audience(s,a,p->operate(name,a[0],p)));
        // The factor must be finite and in (0, 16]; a value of 0.5 halves playback and 2 doubles
        // it.
        add("speed", 2,3,"speed <name> <factor> [player|@a]", (s,a)->{double f=Double.parseDouble(a[1]);if(!Double.isFinite(f)||f<=0||f>16) throw new IllegalArgumentException("Speed must be >0 and <=16");
            // audience reads a[1] as the player, so the factor is dropped from the array it
            // receives; the factor is stored on the Session and consumed by its tick credit, not
            // by the timeline.
            audience(s,a.length==3?new String[]{a[0],a[2]}:new String[]{a[0]},p->session(a[0],p).speed=f);});
        // Construction fails if the plugin does not declare a "scene" command.
        var command = Objects.requireNonNull(plugin.getCommand("scene"));
        command.setExecutor(commands); command.setTabCompleter(commands);
    }

    private static SceneDefinition require(SceneDefinition value) {
        if (value == null) throw new IllegalArgumentException("Scene not found"); return value;
    }

    /**
     * Registers the subcommand with the waxednpc.scene permission and argument bounds; the
     * completer checks how many arguments are typed so far and which subcommand is running to
     * choose suggestions.
     */
    private void add(String name, int min, int max, String usage, BiConsumer<CommandSender,String[]> handler) {
        commands.add(new CommandModel.Entry(name,"waxednpc.scene",min,max,usage,handler,(sender,a)->{
            if (a.length==1) return name.equals("create") ? List.of("intro") : new ArrayList<>(store.names());
            if (a.length==2 && List.of("create","duration","add").contains(name)) return name.equals("add")?TabHints.TICKS:List.of("100","200","400");
            if (a.length==2 && name.equals("remove")) return TabHints.numbers(store.get(a[0]).steps().size());
            // Page count is a ceiling division by 8 with a minimum of 1; for example, 17 steps
            // give (17+7)/8 = 3 pages.
            if (a.length==2 && List.of("info","edit").contains(name)) return TabHints.numbers(Math.max(1,(store.get(a[0]).steps().size()+7)/8));
            if (name.equals("speed")) { if(a.length==2) return List.of("0.5","1","2","4");
                if(a.length==3){ var all=new ArrayList<>(TabHints.players()); all.add("@a"); return all; }}
            // Only particles without a data type are offered, matching what validate accepts.
            if (name.equals("add") && a.length==5) { if(a[2].equals("sound")) return TabHints.sounds(); if(a[2].equals("command")) return TabHints.commands(sender); if(a[2].equals("particle")) return Arrays.stream(Particle.values()).filter(p->p.getDataType()==Void.class).map(Enum::name).toList(); }
            if (name.equals("add") && a.length>=5 && a.length<=7 && a[2].equals("move")) return List.of("0","1","-1","5");
            if (name.equals("add") && a.length==8 && a[2].equals("move")) return TabHints.TICKS;
            if (name.equals("add") && a.length==5 && a[2].equals("recording")) return actors.complete(a[3],a[2],List.of(a[4]));
            if (name.equals("add") && a.length==5 && a[2].equals("loop")) return TabHints.BOOLEAN;
            if (name.equals("add") && a.length==5 && a[2].equals("speed")) return List.of("0.5","1","2");
            if (name.equals("add") && a.length==3) return List.of("recording","move","show","hide","text","message","sound","particle","command","loop","speed");
            // recording, loop and speed offer only npc: addresses, text offers only hologram:
            // addresses, and any other action offers every address.
            if (name.equals("add") && a.length==4) { if(List.of("message","command","sound","particle").contains(a[2])) return List.of("-"); return actors.addresses().stream().filter(x->List.of("recording","loop","speed").contains(a[2])?x.startsWith("npc:"):!a[2].equals("text")||x.startsWith("hologram:")).toList(); }
            if (List.of("play","stop","pause","resume").contains(name)) { var all=new ArrayList<>(Bukkit.getOnlinePlayers().stream().map(org.bukkit.entity.Player::getName).toList()); all.add("@a"); return all; }
            return List.<String>of();
        }));
    }
    /**
     * The store applies the change asynchronously; the sender receives either a confirmation or
     * the root-cause message.
     */
    private void save(CommandSender sender,String name,UnaryOperator<SceneDefinition> change){store.update(name,change).whenComplete((v,e)->reply(sender,e==null?"Saved scene: "+name:failure(e)));}
    /**
     * Unwraps to the innermost cause, so a CompletionException around "Scene already exists" is
     * reported as "Failed: Scene already exists".
     */
    private static String failure(Throwable e){while(e.getCause()!=null)e=e.getCause();return "Failed: "+e.getMessage();}
    /**
     * Completion can arrive off the main threads, so players are messaged on their own entity
     * scheduler and other senders on the global region scheduler; nothing is sent once the plugin
     * is disabled.
     */
    private void reply(CommandSender sender,String text){if(!plugin.isEnabled())return; if(sender instanceof org.bukkit.entity.Player p) p.getScheduler().run(plugin,t->p.sendMessage(text),null); else Bukkit.getGlobalRegionScheduler().run(plugin,t->sender.sendMessage(text));}
    private static void heading(CommandSender s,String t){s.sendMessage(Component.text("━━ "+t+" ━━",NamedTextColor.GOLD));}
    private void overview(CommandSender sender,String name,int page){
        // Pages run from 1 to the count; with 10 steps, pages is 2, and a request for page 3
        // fails.
        var scene=store.get(name); int pages=Math.max(1,(scene.steps().size()+7)/8); if(page<1||page>pages)throw new IllegalArgumentException("Page must be 1.."+pages);
        heading(sender,name+" · "+scene.duration()+" ticks · "+scene.steps().size()+" steps");
        // Page 2 covers indices 8 to 15; each row suggests a remove command using its 1-based
        // number.
        for(int i=(page-1)*8;i<Math.min(page*8,scene.steps().size());i++){var s=scene.steps().get(i);sender.sendMessage(Component.text((i+1)+".  "+s.tick()+"t  "+s.action()+"  "+s.target()+"  "+String.join(" ",s.arguments()),NamedTextColor.AQUA).clickEvent(ClickEvent.suggestCommand("/scene remove "+name+" "+(i+1))));}
        sender.sendMessage(Component.text("[Add step]  ",NamedTextColor.GREEN).clickEvent(ClickEvent.suggestCommand("/scene add "+name+" 0 recording npc: ")).append(Component.text("[Play]  ",NamedTextColor.YELLOW).clickEvent(ClickEvent.runCommand("/scene play "+name))).append(Component.text("[Stop]",NamedTextColor.RED).clickEvent(ClickEvent.runCommand("/scene stop "+name))));
        sender.sendMessage("Page "+page+"/"+pages+" · /scene edit "+name+" <page> · /scene help");
    }

    /**
     * message and command need target "-" plus text; sound and particle need target "-" plus
     * exactly one argument. A sound must resolve in the sound registry, and a particle must name
     * an enum constant without extra data. Every other action is checked by the actors.
     */
    private void validate(SceneDefinition.Step step) {
        var a = step.arguments();
        switch (step.action()) {
            case "message", "command" -> { if(!step.target().equals("-")||a.isEmpty()) throw new IllegalArgumentException("Use target - followed by text/command"); }
            case "sound" -> { if(!step.target().equals("-")||a.size()!=1) throw new IllegalArgumentException("Use sound - <minecraft:sound>"); var key=NamespacedKey.fromString(a.getFirst()); if(key==null||Registry.SOUNDS.get(key)==null) throw new IllegalArgumentException("Unknown sound"); }
            case "particle" -> { if(!step.target().equals("-")||a.size()!=1) throw new IllegalArgumentException("Use particle - <particle>"); var p=Particle.valueOf(a.getFirst().toUpperCase(Locale.ROOT)); if(p.getDataType()!=Void.class) throw new IllegalArgumentException("Particle requires unsupported extra data"); }
            default -> actors.validate(step.target(), step.action(), a);
        }
    }

    private void audience(CommandSender sender, String[] a, Consumer<Player> operation) {
        final List<Player> targets;
        if(a.length==1) {
            if(!(sender instanceof Player p)) throw new IllegalArgumentException("Console requires an explicit player or @a"); targets=List.of(p);
        } else if(a[1].equals("@a")) {
            targets=List.copyOf(Bukkit.getOnlinePlayers());
        } else {
            var p=Bukkit.getPlayerExact(a[1]); if(p==null) throw new IllegalArgumentException("Player not online"); targets=List.of(p);
        }
        for(Player p : targets) p.getScheduler().run(plugin,t->{try{operation.accept(p);reply(sender,"Scene updated for "+p.getName());}catch(RuntimeException e){reply(sender,failure(e));}},()->reply(sender,"Viewer disconnected: "+p.getName()));
    }
    /**
     * Fails when the viewer has no running session for that scene.
     */
    private Session session(String name,Player p){Session s=sessions.get(new Key(p.getUniqueId(),name)); if(s==null) throw new IllegalArgumentException("Scene is not playing for this viewer"); return s;}
    private void operate(String action, String name, Player player) {
        if(action.equals("play")) { start(name,player); return; }
        Session s=session(name,player); switch(action){case"stop"->s.close(); case"pause"->{s.paused=true;s.timeline.pause();}case"resume"->{s.paused=false;s.timeline.resume();}default->{}}
    }

    /** Starts a fresh viewer-local scene; runs on the viewer's scheduler. */
    private void start(String name,Player player) {
        // Steps are validated again so that a stored step that no longer passes fails before any
        // session exists.
        SceneDefinition definition=store.get(name); definition.steps().forEach(this::validate);
        var key=new Key(player.getUniqueId(),name);
        if(sessions.containsKey(key)) throw new IllegalStateException("Scene already playing; stop it first");
        // The session is added to the map before preparing, so a failed start is removed again by
        // close.
        var s=new Session(key,player,definition); sessions.put(key,s);
        // Holding the session lock keeps the synchronized tick from running until preparation and
        // binding are complete.
        try { synchronized(s) {
            s.prepare();
            // Ticks every game tick after a one-tick delay; if the viewer's entity is retired, the
            // scheduler closes the session.
            ScheduledTask task=player.getScheduler().runAtFixedRate(plugin,t->s.tick(),s::close,1,1);
            // A null task means the viewer's scheduler did not accept the task.
            if(task==null) throw new IllegalStateException("Viewer unavailable");
            // started is set only after binding, so a SceneStopEvent is fired only for sessions
            // that also fired a SceneStartEvent.
            s.ticket.bind(task::cancel); s.started=true;
            Bukkit.getPluginManager().callEvent(new SceneStartEvent(name,player.getUniqueId()));
        }} catch(RuntimeException e) { s.close(); throw e; }
    }
    private final class Session implements AutoCloseable{
        /**
         * The world is recorded at start so that tick can end the session on a world change; the
         * LinkedHashMap keeps actors in the order of their first target.
         */
        final Key key; final Player player; final java.util.UUID world; final SceneDefinition definition; final Map<String,SceneActors.Actor> active=new LinkedHashMap<>();
        final TaskScope.Ticket ticket=tasks.ticket(); final SceneTimeline timeline; boolean paused; boolean closed; boolean started; double speed=1, credit;
        /**
         * One cue per step, plus an empty cue at the duration, so with a duration of 200 and steps
         * at 0 and 50 the timeline ends at tick 200. The timeline begins at -1, so the first
         * advance runs the tick-0 cues. Completion calls close, and cue errors are messaged to the
         * viewer.
         */
        Session(Key key,Player player,SceneDefinition definition){this.key=key;this.player=player;this.definition=definition;world=player.getWorld().getUID();var cues=new ArrayList<SceneTimeline.Cue>();for(var s:definition.steps())cues.add(new SceneTimeline.Cue(s.tick(),()->execute(s)));cues.add(new SceneTimeline.Cue(definition.duration(),()->{}));timeline=new SceneTimeline(cues,this::close,e->player.sendMessage(failure(e)));}
        /** Opens one actor per distinct step target before playback starts. */
        synchronized void prepare(){if(closed)throw new IllegalStateException("Scene already closed"); for(var step:definition.steps())if(!step.target().equals("-"))active.computeIfAbsent(step.target(),id->actors.open(player,id));}
        /**
         * Non-builtin actions go to the actor opened for the step's target in prepare.
         */
        void execute(SceneDefinition.Step step){var a=step.arguments();switch(step.action()){case "message"->player.sendMessage(String.join(" ",a));case "command"->player.performCommand(String.join(" ",a));case "sound"->player.playSound(player.getLocation(),a.getFirst(),1,1);case "particle"->player.spawnParticle(Particle.valueOf(a.getFirst().toUpperCase(Locale.ROOT)),player.getLocation().add(0,1,0),8);default->active.get(step.target()).apply(step.action(),a);}}
        /**
         * Speed accumulates in credit, and each whole unit advances the timeline and actors by one
         * tick; at 0.5, every second call advances once, and at 2.5 a call advances twice and
         * keeps 0.5. While paused, actors only receive advance(0). The loop stops as soon as a cue
         * closes the session.
         */
        synchronized void tick(){if(!ticket.active()||closed)return;try{if(!player.isOnline()||!player.getWorld().getUID().equals(world)){close();return;} if(paused){for(var a:active.values())a.advance(0);return;} credit+=speed;while(credit>=1&&!closed){credit-=1;timeline.advance(1);if(closed)break;for(var a:active.values())a.advance(1);}if(!closed)for(var a:active.values())a.advance(0);}catch(RuntimeException e){close();if(player.isOnline())player.sendMessage(failure(e));}}
        /**
         * Idempotent. remove(key, this) leaves a newer session under the same key in place. Actor
         * failures are logged so that the remaining actors still close, and timeline.close
         * re-enters this method, which then returns early because closed is already true.
         */
        @Override public synchronized void close(){if(closed)return;closed=true;ticket.cancel();sessions.remove(key,this);for(var a:active.values())try{a.close();}catch(RuntimeException e){plugin.getLogger().warning(failure(e));}active.clear();timeline.close();if(started)Bukkit.getPluginManager().callEvent(new SceneStopEvent(key.scene(),key.viewer()));}
    }
    @EventHandler public void quit(PlayerQuitEvent e){end(e.getPlayer());}
    @EventHandler public void world(PlayerChangedWorldEvent e){end(e.getPlayer());}
    /**
     * The concurrent map's iterator tolerates the removals that close performs during the loop.
     */
    private void end(Player p){for(var s:sessions.values())if(s.key.viewer().equals(p.getUniqueId()))s.close();}

    @Override public Set<String> scenes() { return store.names(); }
    @Override public SceneDefinition snapshot(String name) { return store.get(name); }

    @Override public CompletionStage<OperationResult> play(String name,Player viewer){return api(()->start(name,viewer),viewer);}
    @Override public CompletionStage<OperationResult> stop(String name,Player viewer){return api(()->session(name,viewer).close(),viewer);}
    /**
     * Resolves with success or the failure message from the viewer's scheduler; it also resolves
     * as failed when the viewer disconnects first or the task is refused.
     */
    private CompletionStage<OperationResult> api(Runnable action,Player viewer){var result=new CompletableFuture<OperationResult>();ScheduledTask task=viewer.getScheduler().run(plugin,t->{try{action.run();result.complete(new OperationResult(true,"Applied",-1));}catch(RuntimeException e){result.complete(OperationResult.failure(e.getMessage()));}},()->result.complete(OperationResult.failure("Viewer disconnected")));if(task==null)result.complete(OperationResult.failure("Viewer unavailable"));return result;}

    /**
     * Sessions close first so their stop events and actor cleanup run before the task scope, store
     * and listeners are released.
     */
    @Override public void close(){for(var s:sessions.values())s.close();tasks.close();store.close();HandlerList.unregisterAll(this);}
}
