// Stand-in for net.minecraft.state.State: an owner plus an immutable property -> value map.
package net.minecraft;

import java.util.*;

public abstract class class_2688<O, S> {
    protected final O field_24739;
    private final Map<class_2769<?>, Comparable<?>> entries;

    protected class_2688(O owner, Map<class_2769<?>, Comparable<?>> entries) {
        this.field_24739 = owner;
        this.entries = Collections.unmodifiableMap(new LinkedHashMap<>(entries));
    }

    /** Stand-in hook: the canonical state of the owner for these entries. */
    protected abstract S withEntries(Map<class_2769<?>, Comparable<?>> entries);

    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> v = entries.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + field_24739);
        return property.method_11902().cast(v);
    }
    public <T extends Comparable<T>> Optional<T> method_28500(class_2769<T> property) {
        return Optional.ofNullable(entries.get(property)).map(v -> property.method_11902().cast(v));
    }
    public boolean method_28498(class_2769<?> property) { return entries.containsKey(property); }
    /** Sets a value (a property the state lacks is added, which is how blocks build their default states here). */
    public <T extends Comparable<T>, V extends T> S method_11657(class_2769<T> property, V value) {
        Map<class_2769<?>, Comparable<?>> next = new LinkedHashMap<>(entries);
        next.put(property, value);
        return withEntries(next);
    }
    public Map<class_2769<?>, Comparable<?>> method_11656() { return entries; }

    @Override public String toString() {
        StringBuilder sb = new StringBuilder(String.valueOf(field_24739));
        if (!entries.isEmpty()) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            entries.forEach((p, v) -> j.add(p.method_11899() + "=" + nameOf(p, v)));
            sb.append(j);
        }
        return sb.toString();
    }
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static String nameOf(class_2769 p, Comparable v) { return p.method_11901(v); }
}
