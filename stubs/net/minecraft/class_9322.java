// Stand-in for net.minecraft.component.ComponentHolder.
package net.minecraft;

public interface class_9322 {
    <T> T method_58694(class_9331<? extends T> type);

    default <T> T method_58695(class_9331<? extends T> type, T fallback) { T v = method_58694(type); return v != null ? v : fallback; }
    default boolean method_57826(class_9331<?> type) { return method_58694(type) != null; }
}
