// Stand-in for net.minecraft.registry.entry.RegistryEntry (+ Reference).
package net.minecraft;

import java.util.Objects;
import java.util.Optional;

public interface class_6880<T> {
    T comp_349();
    Optional<class_5321<T>> method_40230();

    default boolean method_55838(class_6880<T> other) { return other != null && Objects.equals(comp_349(), other.comp_349()); }
    default boolean method_40225(class_5321<T> key) { return method_40230().map(key::equals).orElse(false); }
    /**
     * Direct entries can be in tags here; the game's direct entries are never in any tag.
     */
    default boolean method_40220(class_6862<T> tag) { return tag.contains(comp_349()); }

    /** A direct (unregistered) entry. */
    static <T> class_6880<T> method_40223(T value) { return new class_6883<>(null, value); }

    class class_6883<T> implements class_6880<T> {
        private final class_5321<T> key;
        private final T value;

        public class_6883(class_5321<T> key, T value) { this.key = key; this.value = value; }

        @Override public T comp_349() { return value; }
        @Override public Optional<class_5321<T>> method_40230() { return Optional.ofNullable(key); }
        public class_5321<T> method_40237() { return key; }
        @Override public boolean equals(Object o) { return o instanceof class_6883<?> r && Objects.equals(r.key, key) && Objects.equals(r.value, value); }
        @Override public int hashCode() { return Objects.hash(key, value); }
        @Override public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
