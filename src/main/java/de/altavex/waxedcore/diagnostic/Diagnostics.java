/*
 * Gathers status from sources registered per kind and routes kind:id addresses to them. summary
 * isolates failing sources, while inspect lets their exceptions through.
 */
package de.altavex.waxedcore.diagnostic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class Diagnostics {
    public interface Source { Map<String, String> summary(); Map<String, String> inspect(String id); Set<String> ids(); }
    private final Map<String, Source> sources = new ConcurrentHashMap<>();
    public AutoCloseable register(String kind, Source source) { if (sources.putIfAbsent(kind, source) != null) throw new IllegalArgumentException("Duplicate diagnostic provider: " + kind); return () -> sources.remove(kind, source); }
    /**
     * A source that throws, including a NullPointerException from Map.copyOf on a null entry, is
     * reported as an error entry instead of failing the whole summary.
     */
    public Map<String, Map<String, String>> summary() { Map<String, Map<String, String>> result = new TreeMap<>(); sources.forEach((name, source) -> { try { result.put(name, Map.copyOf(source.summary())); } catch (RuntimeException e) { result.put(name, Map.of("error", String.valueOf(e.getMessage()))); } }); return Map.copyOf(result); }
    /**
     * colon < 1 rejects both a missing colon and an empty kind. Splitting at the first colon sends
     * model:a:b to the model source with id a:b.
     */
    public Map<String, String> inspect(String address) { int colon = address.indexOf(':'); if (colon < 1) throw new IllegalArgumentException("Use npc:<id>, hologram:<id> or model:<id>"); Source source = sources.get(address.substring(0, colon)); if (source == null) throw new IllegalArgumentException("Object module unavailable: " + address.substring(0, colon)); return Map.copyOf(source.inspect(address.substring(colon + 1))); }
    public List<String> addresses() { List<String> ids = new ArrayList<>(); sources.forEach((kind, source) -> source.ids().forEach(id -> ids.add(kind + ':' + id))); return List.copyOf(ids); }
}
