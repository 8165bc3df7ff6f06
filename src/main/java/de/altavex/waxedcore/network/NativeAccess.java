/*
 * Reflection helpers that reach server internals by name, caching classes, methods, constructors
 * and fields so each key is resolved once and later calls reuse the accessible member. Lookup and
 * invocation failures are rethrown as IllegalStateException naming the member, with an
 * InvocationTargetException replaced by its cause so the error raised inside the called code is
 * kept.
 */
package de.altavex.waxedcore.network;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class NativeAccess {
    /**
     * Cache key of declaring class, member name and parameter types; fields use an empty list and
     * constructors the name "<init>".
     */
    private record Key(Class<?> owner, String name, List<Class<?>> parameters) {}

    private static final Map<String, Class<?>> classes = new ConcurrentHashMap<>();
    private static final Map<Key, Method> methods = new ConcurrentHashMap<>();
    private static final Map<Key, Constructor<?>> constructors = new ConcurrentHashMap<>();
    private static final Map<Key, Field> fields = new ConcurrentHashMap<>();

    static Class<?> type(String name) {
        // A failed lookup throws out of computeIfAbsent, which then records no mapping, so later
        // calls try again.
        return classes.computeIfAbsent(name, n -> {
            try { return Class.forName(n); } catch (ReflectiveOperationException e) { throw failure(n, e); }
        });
    }

    static boolean exists(String name) {
        // Probes without caching and without throwing, for classes that may be absent.
        try { Class.forName(name); return true; } catch (ClassNotFoundException absent) { return false; }
    }

    static boolean constructor(String name, Class<?>... parameters) {
        // Only a missing constructor gives false; a missing class throws from type.
        try { type(name).getDeclaredConstructor(parameters); return true; }
        catch (NoSuchMethodException absent) { return false; }
    }

    static Object create(String name, Class<?>[] parameters, Object... args) {
        var owner = type(name);
        var key = new Key(owner, "<init>", List.of(parameters));
        try {
            return constructors.computeIfAbsent(key, k -> {
                try {
                    // getDeclaredConstructor also finds non-public constructors, which
                    // setAccessible then opens.
                    var c = owner.getDeclaredConstructor(parameters);
                    c.setAccessible(true);
                    return c;
                } catch (ReflectiveOperationException e) { throw failure(name, e); }
            }).newInstance(args);
        } catch (ReflectiveOperationException e) { throw failure(name, e); }
    }

    /**
     * getMethod finds only public methods, inherited ones included; the cache is keyed by the
     * given owner, which may be a supertype of the target's class.
     */
    static Object call(Object target, Class<?> owner, String name, Class<?>[] parameters, Object... args) {
        var key = new Key(owner, name, List.of(parameters));
        try {
            return methods.computeIfAbsent(key, k -> {
                try {
                    var m = owner.getMethod(name, parameters);
                    m.setAccessible(true);
                    return m;
                } catch (ReflectiveOperationException e) { throw failure(owner.getName() + "." + name, e); }
            }).invoke(target, args);
        } catch (ReflectiveOperationException e) { throw failure(owner.getName() + "." + name, e); }
    }

    /**
     * Shortcut for a public no-argument method looked up on the target's runtime class.
     */
    static Object call(Object target, String name) { return call(target, target.getClass(), name, new Class<?>[0]); }

    static Object field(Object target, Class<?> owner, String name) {
        var key = new Key(owner, name, List.of());
        try {
            return fields.computeIfAbsent(key, k -> {
                // Walk up the hierarchy until the declared field is found.
                Class<?> c = owner;
                while (c != null) {
                    try { var f = c.getDeclaredField(name); f.setAccessible(true); return f; }
                    catch (NoSuchFieldException missing) { c = c.getSuperclass(); }
                }
                throw new IllegalStateException("Missing native field: " + owner.getName() + "." + name);
            }).get(target);
        } catch (ReflectiveOperationException e) { throw failure(name, e); }
    }

    /**
     * Static fields are read with a null target.
     */
    static Object constant(String owner, String name) { return field(null, type(owner), name); }
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object enumeration(String owner, String name) { return Enum.valueOf((Class) type(owner), name); }

    private static IllegalStateException failure(String member, ReflectiveOperationException e) {
        return new IllegalStateException("Unsupported server packet binding: " + member,
            e instanceof InvocationTargetException i ? i.getCause() : e);
    }

    private NativeAccess() {}
}
