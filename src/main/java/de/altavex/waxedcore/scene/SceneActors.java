/*
 * Resolves addresses of the form prefix:id to a registered Provider and forwards calls with the
 * prefix stripped. Opening an actor takes a per-viewer claim on the address, and the returned
 * wrapper releases that claim on close. A Reservation gives shared playback sole use of an
 * address: it blocks direct opens and further reservations while viewers open actors through it.
 * Claims and reservations are checked and changed under this object's lock.
 */
package de.altavex.waxedcore.scene;

import de.altavex.waxedcore.transform.RenderTransform;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.entity.Player;

/** Routes scene actions to actor modules by address prefix. */
public final class SceneActors {
    /**
     * advance does nothing by default, and close is narrowed to throw no checked exception.
     */
    public interface Actor extends AutoCloseable { void apply(String action,List<String> arguments); default void advance(double ticks){} @Override void close(); }
    /** Actor module registered under an address prefix. */
    public interface Provider { Set<String> ids(); void validate(String id,String action,List<String>arguments); Actor open(Player viewer,String id);
        default RenderTransform snapshot(String id){throw new IllegalArgumentException("Transform editor unavailable for this module");}
        default boolean visible(Player viewer,String id){return false;} default RenderTransform liveSnapshot(Player viewer,String id){return snapshot(id);}
        default void motionChanged(Set<String> addresses){} default void refresh(String id){}
        /**
         * Only addresses under this provider's prefix are refreshed, with the prefix stripped.
         * Example: prefix npc and addresses {npc:a, model:b} call refresh("a").
         */
        default void graphChanged(String prefix,Set<String>addresses){addresses.stream().filter(a->a.startsWith(prefix+":")).forEach(a->refresh(a.substring(prefix.length()+1)));}
        default List<String>complete(String id,String action,List<String>arguments){return List.of();}
    }
    /**
     * Claim keys are viewer UUID + "/" + address. claims is concurrent because wrapper close
     * removes keys without this object's lock, while reservations is touched only under it.
     */
    private final Map<String,Provider> providers=new ConcurrentHashMap<>(); private final Set<String>claims=ConcurrentHashMap.newKeySet(); private final Map<String,Reservation>reservations=new HashMap<>();
    /**
     * The returned handle removes the provider only if that same instance is still registered.
     */
    public AutoCloseable register(String prefix,Provider provider){if(providers.putIfAbsent(prefix,provider)!=null)throw new IllegalStateException("Actor module already registered: "+prefix);return()->providers.remove(prefix,provider);}
    /**
     * The prefix must be non-empty and the split is at the first colon. "model:a:b" gives prefix
     * model and id "a:b", while ":x" and "x" are rejected.
     */
    private Provider provider(String address){int colon=address.indexOf(':');if(colon<1)throw new IllegalArgumentException("Use npc:<id>, hologram:<id> or model:<id>");Provider p=providers.get(address.substring(0,colon));if(p==null)throw new IllegalArgumentException("Scene module unavailable: "+address.substring(0,colon));return p;}
    public RenderTransform snapshot(String address){return provider(address).snapshot(address.substring(address.indexOf(':')+1));}
    /**
     * Any runtime failure, an unknown module included, counts as not visible.
     */
    public boolean visible(Player viewer,String address){try{return provider(address).visible(viewer,address.substring(address.indexOf(':')+1));}catch(RuntimeException missing){return false;}}
    public RenderTransform liveSnapshot(Player viewer,String address){return provider(address).liveSnapshot(viewer,address.substring(address.indexOf(':')+1));}
    /**
     * Every provider receives the full address set without filtering.
     */
    public void motionChanged(Set<String>addresses){providers.values().forEach(p->p.motionChanged(addresses));}
    public void graphChanged(Set<String>addresses){providers.forEach((prefix,provider)->provider.graphChanged(prefix,addresses));}
    public void refresh(String address){provider(address).refresh(address.substring(address.indexOf(':')+1));}
    public List<String>complete(String address,String action,List<String>args){return provider(address).complete(address.substring(address.indexOf(':')+1),action,args);} public void validate(String address,String action,List<String>args){provider(address).validate(address.substring(address.indexOf(':')+1),action,args);}
    /**
     * Direct opens are refused while a reservation holds the address.
     */
    public synchronized Actor open(Player player,String address){if(reservations.containsKey(address))throw new IllegalStateException("Shared playback controls "+address+". End it first.");return openClaim(player,address,()->provider(address).open(player,address.substring(address.indexOf(':')+1)));}

    /** Exclusive lease on an address for shared playback; viewers open actors through it. */
    public final class Reservation implements AutoCloseable {
        private final String address; private boolean closed;
        private Reservation(String address){this.address=address;}
        /**
         * This path skips the reservation check, so it is how viewers open a reserved address. It
         * fails once the reservation is closed.
         */
        public Actor open(Player player, Supplier<Actor> factory){
            synchronized(SceneActors.this){if(closed)throw new IllegalStateException("Playback ended");return openClaim(player,address,factory);}
        }
        /**
         * remove(address, this) leaves a newer reservation for the same address in place, and
         * repeated closes do nothing.
         */
        @Override public void close(){synchronized(SceneActors.this){if(closed)return;closed=true;reservations.remove(address,this);}}
    }
    public synchronized Reservation reserve(String address){
        // Calling provider() first rejects bad or unregistered addresses. A claim by any viewer
        // also blocks the reservation.
        provider(address); if(reservations.containsKey(address)||claims.stream().anyMatch(key->key.endsWith("/"+address)))throw new IllegalStateException("Already controlled: "+address+". Stop its scene, preview or playback first.");
        Reservation reservation=new Reservation(address); reservations.put(address,reservation); return reservation;
    }
    /**
     * The claim is taken before the factory runs and is released if the factory throws. The
     * wrapper closes the inner actor only once, and it frees the claim even when that close
     * throws.
     */
    private Actor openClaim(Player player,String address,Supplier<Actor> factory){String key=player.getUniqueId()+"/"+address; if(!claims.add(key))throw new IllegalStateException("Already controlled for this viewer: "+address+". Stop the existing playback first."); try{Actor actor=factory.get(); return new Actor(){boolean closed; @Override public void apply(String action,List<String>arguments){actor.apply(action,arguments);} @Override public void advance(double ticks){actor.advance(ticks);} @Override public synchronized void close(){if(closed)return;closed=true;try{actor.close();}finally{claims.remove(key);}}};}catch(RuntimeException e){claims.remove(key);throw e;}}

    /**
     * Every id of every provider is listed as prefix:id, sorted.
     */
    public List<String> addresses(){return providers.entrySet().stream().flatMap(e->e.getValue().ids().stream().map(id->e.getKey()+":"+id)).sorted().toList();}
}
