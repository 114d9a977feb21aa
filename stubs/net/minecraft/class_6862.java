// Stand-in for net.minecraft.registry.tag.TagKey: (registry, id); members are bound at bootstrap (no data packs here).
package net.minecraft;

import java.util.*;

public final class class_6862<T> {
    private static final Map<class_6862<?>, Set<Object>> MEMBERS = new HashMap<>();
    private final class_5321<? extends class_2378<T>> registry;
    private final class_2960 id;

    private class_6862(class_5321<? extends class_2378<T>> registry, class_2960 id) { this.registry = registry; this.id = id; }

    public static <T> class_6862<T> method_40092(class_5321<? extends class_2378<T>> registry, class_2960 id) { return new class_6862<>(registry, id); }

    public class_5321<? extends class_2378<T>> comp_326() { return registry; }
    public class_2960 comp_327() { return id; }

    /** Stand-in helper: puts values into this tag. */
    @SafeVarargs
    public final synchronized class_6862<T> bind(T... values) {
        MEMBERS.computeIfAbsent(this, k -> new HashSet<>()).addAll(Arrays.asList(values));
        return this;
    }
    /** Stand-in helper: whether value is in this tag. */
    public synchronized boolean contains(Object value) {
        Set<Object> s = MEMBERS.get(this);
        return s != null && s.contains(value);
    }

    @Override public boolean equals(Object o) { return o instanceof class_6862<?> t && t.registry.equals(registry) && t.id.equals(id); }
    @Override public int hashCode() { return 31 * registry.hashCode() + id.hashCode(); }
    @Override public String toString() { return "TagKey[" + registry.method_29177() + " / " + id + "]"; }
}
