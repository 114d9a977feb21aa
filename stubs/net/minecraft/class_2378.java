// Stand-in for net.minecraft.registry.Registry: id <-> value lookups plus the static register helpers.
package net.minecraft;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public interface class_2378<T> extends Iterable<T> {
    class_5321<? extends class_2378<T>> method_46765();
    class_2960 method_10221(T value);
    boolean method_10250(class_2960 id);
    /** Value for id; a defaulted registry gives its default value for an unknown id, others null. */
    T method_63535(class_2960 id);
    Set<class_2960> method_10235();
    int method_10206(T value);
    class_6880.class_6883<T> method_47983(T value);

    default T method_10223(class_2960 id) { return method_63535(id); }
    default Optional<T> method_17966(class_2960 id) { return method_10250(id) ? Optional.ofNullable(method_63535(id)) : Optional.empty(); }
    default Optional<class_5321<T>> method_29113(T value) {
        class_2960 id = method_10221(value);
        return id == null ? Optional.empty() : Optional.of(class_5321.method_29179(method_46765(), id));
    }
    default Stream<T> method_10220() { return java.util.stream.StreamSupport.stream(spliterator(), false); }

    static <V, T extends V> T method_10230(class_2378<V> registry, class_2960 id, T value) { ((class_2370<V>) registry).add(id, value); return value; }
    static <V, T extends V> T method_10226(class_2378<V> registry, String id, T value) { return method_10230(registry, class_2960.method_60654(id), value); }
    static <V, T extends V> T method_39197(class_2378<V> registry, class_5321<V> key, T value) { return method_10230(registry, key.method_29177(), value); }
}
