// Stand-in for net.minecraft.entity.data.DataTracker: the values an entity declared in initDataTracker.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids come from one global counter that ignores the owner class, unlike Minecraft's per-class ids;
 * method_12778 only stores the value, without notifying the entity of a change.
 */
public class class_2945 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private final class_1297 owner;
    private final Map<class_2940<?>, Object> values;

    private class_2945(class_1297 owner, Map<class_2940<?>, Object> values) { this.owner = owner; this.values = values; }

    public static <T> class_2940<T> method_12791(Class<? extends class_1297> owner, class_2941<T> handler) {
        return new class_2940<>(NEXT_ID.getAndIncrement(), handler);
    }

    @SuppressWarnings("unchecked")
    public <T> T method_12789(class_2940<T> data) {
        if (!values.containsKey(data)) throw new IllegalArgumentException("Unregistered " + data + " for " + owner.getClass().getSimpleName());
        return (T) values.get(data);
    }

    public <T> void method_12778(class_2940<T> data, T value) {
        if (!values.containsKey(data)) throw new IllegalArgumentException("Unregistered " + data + " for " + owner.getClass().getSimpleName());
        values.put(data, value);
    }

    public static class class_9222 {
        private final class_1297 owner;
        private final Map<class_2940<?>, Object> values = new HashMap<>();

        public class_9222(class_1297 owner) { this.owner = owner; }
        public <T> class_9222 method_56912(class_2940<T> data, T value) { values.put(data, value); return this; }
        public class_2945 method_56914() { return new class_2945(owner, values); }
    }
}
