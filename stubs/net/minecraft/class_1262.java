// Stand-in for net.minecraft.inventory.Inventories: slot list helpers and saving item lists.
package net.minecraft;

import java.util.List;

public class class_1262 {
    public static class_1799 method_5430(List<class_1799> stacks, int slot, int amount) {
        return slot >= 0 && slot < stacks.size() && !stacks.get(slot).method_7960() && amount > 0 ? stacks.get(slot).method_7971(amount) : class_1799.field_8037;
    }

    public static class_1799 method_5428(List<class_1799> stacks, int slot) {
        return slot >= 0 && slot < stacks.size() ? stacks.set(slot, class_1799.field_8037) : class_1799.field_8037;
    }

    /** Writes each non-empty slot as a child view named by its slot number. */
    public static void method_5426(class_11372 view, class_2371<class_1799> stacks) {
        class_11372 items = view.method_71461("Items");
        for (int i = 0; i < stacks.size(); i++) {
            if (!stacks.get(i).method_7960()) writeStack(items.method_71461(Integer.toString(i)), stacks.get(i));
        }
    }

    public static void method_5429(class_11368 view, class_2371<class_1799> stacks) {
        class_11368 items = view.method_71434("Items");
        for (String key : items.keys()) {
            int slot = Integer.parseInt(key);
            if (slot >= 0 && slot < stacks.size()) stacks.set(slot, readStack(items.method_71434(key)));
        }
    }

    public static void writeStack(class_11372 view, class_1799 stack) {
        view.method_71469("id", class_7923.field_41178.method_10221(stack.method_7909()).toString());
        view.method_71465("count", stack.method_7947());
    }

    /** The saved stack, or EMPTY when the view holds none or names an unknown item. */
    public static class_1799 readStack(class_11368 view) {
        return view.method_71441("id")
                .map(id -> class_7923.field_41178.method_10223(class_2960.method_60654(id)))
                .filter(item -> item != class_1802.field_8162)
                .map(item -> new class_1799(item, view.method_71439("count").orElse(1)))
                .orElse(class_1799.field_8037);
    }
}
