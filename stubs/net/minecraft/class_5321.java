// Stand-in for net.minecraft.registry.RegistryKey: (registry id, value id), compared by value.
package net.minecraft;

public class class_5321<T> {
    private static final class_2960 ROOT = class_2960.method_60656("root");
    private final class_2960 registry, value;

    /**
     * Builds a new key each call, compared by equals; the game interns keys, so equal keys are one
     * object.
     */
    private class_5321(class_2960 registry, class_2960 value) { this.registry = registry; this.value = value; }

    public static <T> class_5321<T> method_29179(class_5321<? extends class_2378<T>> registryKey, class_2960 value) {
        return new class_5321<>(registryKey.value, value);
    }
    public static <T> class_5321<class_2378<T>> method_29180(class_2960 registry) { return new class_5321<>(ROOT, registry); }

    public class_2960 method_29177() { return value; }
    public class_2960 method_41185() { return registry; }
    public boolean method_31163(class_5321<? extends class_2378<?>> registryKey) { return registry.equals(registryKey.value); }

    @Override public boolean equals(Object o) { return o instanceof class_5321<?> k && k.registry.equals(registry) && k.value.equals(value); }
    @Override public int hashCode() { return 31 * registry.hashCode() + value.hashCode(); }
    @Override public String toString() { return "ResourceKey[" + registry + " / " + value + "]"; }
}
