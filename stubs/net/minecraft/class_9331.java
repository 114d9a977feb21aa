// Stand-in for net.minecraft.component.ComponentType: a named key for a typed component value.
package net.minecraft;

public interface class_9331<T> {
    /** Stand-in helper: a component type with the given id. */
    static <T> class_9331<T> of(String id) { return new Named<>(id); }

    record Named<T>(String id) implements class_9331<T> {
        @Override public String toString() { return "minecraft:" + id; }
    }
}
