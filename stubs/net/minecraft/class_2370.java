// Stand-in for net.minecraft.registry.SimpleRegistry: insertion-ordered maps id <-> value.
package net.minecraft;

import java.util.*;

public class class_2370<T> implements class_2378<T> {
    private final class_5321<? extends class_2378<T>> key;
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> idOf = new IdentityHashMap<>();
    private final List<T> byRaw = new ArrayList<>();

    public class_2370(class_5321<? extends class_2378<T>> key) { this.key = key; }

    /** Registers value under id (the register helpers of class_2378 land here). */
    public synchronized void add(class_2960 id, T value) {
        // Nothing freezes this stub registry, so adding works at any time; Minecraft's
        // SimpleRegistry throws once it is frozen.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key);
        byId.put(id, value);
        idOf.put(value, id);
        byRaw.add(value);
    }

    @Override public class_5321<? extends class_2378<T>> method_46765() { return key; }
    @Override public class_2960 method_10221(T value) { return idOf.get(value); }
    @Override public boolean method_10250(class_2960 id) { return byId.containsKey(id); }
    @Override public T method_63535(class_2960 id) { return id == null ? null : byId.get(id); }
    @Override public Set<class_2960> method_10235() { return Collections.unmodifiableSet(byId.keySet()); }
    @Override public int method_10206(T value) { return byRaw.indexOf(value); }
    @Override public class_6880.class_6883<T> method_47983(T value) {
        class_2960 id = idOf.get(value);
        @SuppressWarnings("unchecked") class_5321<class_2378<T>> reg = (class_5321<class_2378<T>>) (class_5321<?>) key;
        return new class_6880.class_6883<>(id == null ? null : class_5321.method_29179(reg, id), value);
    }
    @Override public Iterator<T> iterator() { return Collections.unmodifiableList(new ArrayList<>(byRaw)).iterator(); }
    @Override public String toString() { return "Registry[" + key.method_29177() + " (" + byId.size() + ")]"; }
}
