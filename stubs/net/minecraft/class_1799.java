// Stand-in for net.minecraft.item.ItemStack: item, count and its own copy of the components.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1799 implements class_9322 {
    public static final class_1799 field_8037 = new class_1799();
    private final class_1792 item; // null only for EMPTY
    private final Map<class_9331<?>, Object> components;
    private int count;

    private class_1799() { item = null; components = new HashMap<>(); }
    public class_1799(class_1935 item) { this(item, 1); }
    public class_1799(class_1935 item, int count) {
        this.item = item.method_8389();
        this.components = new HashMap<>(this.item.components);
        this.count = count;
    }

    public boolean method_7960() { return item == null || item == class_1802.field_8162 || count <= 0; }
    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int n) { count = n; }
    public void method_7933(int n) { count += n; }
    public void method_7934(int n) { count -= n; }
    public void method_58408(int max) { if (count > max) count = max; }
    public int method_7914() { return method_58695(class_9334.field_50071, 1); }
    public boolean method_7946() { return method_7914() > 1; }
    public boolean method_31574(class_1792 i) { return method_7909() == i; }
    public boolean method_31573(class_6862<class_1792> tag) { return tag.contains(method_7909()); }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 c = new class_1799(item, count);
        c.components.clear();
        c.components.putAll(components);
        return c;
    }
    public class_1799 method_46651(int n) {
        if (method_7960() || n <= 0) return field_8037;
        class_1799 c = method_7972();
        c.count = n;
        return c;
    }
    public class_1799 method_7971(int amount) {
        int n = Math.min(amount, method_7947());
        class_1799 part = method_46651(n);
        method_7934(n);
        return part;
    }

    @SuppressWarnings("unchecked")
    @Override public <T> T method_58694(class_9331<? extends T> type) { return (T) components.get(type); }
    @SuppressWarnings("unchecked")
    public <T> T method_57379(class_9331<T> type, T value) { return (T) (value == null ? components.remove(type) : components.put(type, value)); }
    @SuppressWarnings("unchecked")
    public <T> T method_57381(class_9331<? extends T> type) { return (T) components.remove(type); }

    public class_2561 method_7964() {
        class_2561 custom = method_58694(class_9334.field_49631);
        return custom != null ? custom : method_7909().method_7864(this);
    }
    /** The item's attribute modifiers for slot. */
    public void method_57354(class_1304 slot, java.util.function.BiConsumer<class_6880<class_1320>, class_1322> consumer) {
        // Reads the item's fixed list, so a stack cannot carry its own modifiers as Minecraft's
        // attribute-modifiers component allows.
        if (method_7960()) return;
        for (class_1792.Modifier m : item.modifiers) if (m.slot() == slot) consumer.accept(m.attribute(), m.modifier());
    }
    public float method_7924(class_2680 state) { return method_7909().method_7865(this, state); }
    public class_1269 method_7913(class_1937 world, class_1657 user, class_1268 hand) { return method_7909().method_7836(world, user, hand); }
    public class_1799 method_7910(class_1937 world, class_1309 user) { return method_7909().method_7861(this, world, user); }

    public static boolean method_7984(class_1799 a, class_1799 b) { return a.method_7909() == b.method_7909(); }
    public static boolean method_31577(class_1799 a, class_1799 b) {
        if (a.method_7960() || b.method_7960()) return a.method_7960() && b.method_7960();
        return a.item == b.item && a.components.equals(b.components);
    }
    public static boolean method_7973(class_1799 a, class_1799 b) {
        return a.method_7947() == b.method_7947() && method_31577(a, b);
    }

    @Override public String toString() { return method_7947() + " " + method_7909(); }
}
