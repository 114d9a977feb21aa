// Stand-in for net.minecraft.entity.data.TrackedDataHandler: names the value type of tracked data.
package net.minecraft;

public interface class_2941<T> {
    static <T> class_2941<T> of(Class<T> type) { return () -> type; }
    Class<T> valueType();
}
