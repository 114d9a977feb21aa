// Stand-in for net.minecraft.item.Item (+ Settings): default components, stack size, remainder, name from its id.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class class_1792 implements class_1935 {
    final Map<class_9331<?>, Object> components;
    private final class_1792 recipeRemainder;
    final List<Modifier> modifiers;
    private final class_6862<class_2248> mineable;
    private final float miningSpeed;

    public class_1792(class_1793 settings) {
        this.components = Map.copyOf(settings.components);
        this.recipeRemainder = settings.remainder;
        this.modifiers = List.copyOf(settings.modifiers);
        this.mineable = settings.mineable;
        this.miningSpeed = settings.miningSpeed;
    }

    record Modifier(class_6880<class_1320> attribute, class_1322 modifier, class_1304 slot) {}

    @Override public class_1792 method_8389() { return this; }
    public int method_7882() { return (Integer) components.get(class_9334.field_50071); }
    public class_1792 method_7858() { return recipeRemainder; }
    public class_1799 method_7854() { return new class_1799(this); }
    /**
     * Gives the same fixed result for every item, where Minecraft starts eating or drinking an
     * item that has a consumable component.
     */
    public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) { return class_1269.field_5811; }
    /** Tool speed on the blocks of its mineable tag, else 1. */
    public float method_7865(class_1799 stack, class_2680 state) { return mineable != null && state.method_26164(mineable) ? miningSpeed : 1.0F; }
    /**
     * Builds an English name from the id, such as Wooden Pickaxe from wooden_pickaxe, where
     * Minecraft gives translatable text.
     */
    public class_2561 method_63680() { return class_2561.method_43470(prettyName(class_7923.field_41178.method_10221(this))); }
    public class_2561 method_7864(class_1799 stack) { return method_63680(); }

    /** Eating or drinking: potion effects apply, one item is used up, a bottle or bucket is left when the stack runs out. */
    public class_1799 method_7861(class_1799 stack, class_1937 world, class_1309 user) {
        // Always uses up one item, even in creative mode, and never feeds the user, unlike
        // Minecraft's consumable handling.
        class_1844 potion = stack.method_58694(class_9334.field_49651);
        if (potion != null) potion.method_62839(user, 1.0F);
        stack.method_7934(1);
        return stack.method_7960() && recipeRemainder != null ? new class_1799(recipeRemainder) : stack;
    }

    static String prettyName(class_2960 id) {
        StringBuilder sb = new StringBuilder();
        for (String w : id.method_12832().split("_")) {
            if (w.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(w.substring(0, 1).toUpperCase(Locale.ROOT)).append(w.substring(1));
        }
        return sb.toString();
    }

    @Override public String toString() { return String.valueOf(class_7923.field_41178.method_10221(this)); }

    public static class class_1793 {
        final Map<class_9331<?>, Object> components = new HashMap<>(Map.of(class_9334.field_50071, 64));
        class_1792 remainder;
        final List<Modifier> modifiers = new ArrayList<>();
        class_6862<class_2248> mineable;
        float miningSpeed = 1.0F;

        public class_1793 method_7889(int maxCount) { components.put(class_9334.field_50071, maxCount); return this; }
        public class_1793 method_7896(class_1792 remainder) { this.remainder = remainder; return this; }
        public <T> class_1793 method_57349(class_9331<T> type, T value) { components.put(type, value); return this; }
        public class_1793 method_19265(class_4174 food) { return method_62833(food, class_10124.FOOD); }
        public class_1793 method_62833(class_4174 food, class_10124 consumable) {
            components.put(class_9334.field_50075, food);
            components.put(class_9334.field_53964, consumable);
            return this;
        }
        /**
         * Ignores the key, which Minecraft's settings keep and need before an item is built.
         */
        public class_1793 method_63686(class_5321<class_1792> key) { return this; }
        /** Stand-in helper: an attribute bonus (added value) while the item is in slot. */
        public class_1793 attribute(class_6880<class_1320> attribute, double amount, class_1304 slot) {
            modifiers.add(new Modifier(attribute, new class_1322(class_2960.method_60656("base_" + slot.method_15434()), amount, class_1322.class_1323.field_6328), slot));
            return this;
        }
        /** Stand-in helper: a one-per-stack tool adding attack damage in the main hand. */
        public class_1793 tool(double attackDamage) { return method_7889(1).attribute(class_5134.field_23721, attackDamage, class_1304.field_6173); }
        /** Stand-in helper: a digging tool, fast (speed) on the blocks tagged minecraft:mineable/kind. */
        public class_1793 tool(double attackDamage, String kind, float speed) {
            mineable = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("mineable/" + kind));
            miningSpeed = speed;
            return tool(attackDamage);
        }
        /** Stand-in helper: food whose eating has side effects (named, e.g. "hunger"). */
        public class_1793 food(int nutrition, float saturation, String... effects) {
            return method_62833(new class_4174(nutrition, saturation, false), new class_10124(1.6F, List.<Object>of((Object[]) effects)));
        }
    }
}
