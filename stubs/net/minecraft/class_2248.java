// Stand-in for net.minecraft.block.Block: states, its item (via the BlockItem that places it) and its drops.
package net.minecraft;

import java.util.*;

public class class_2248 extends class_4970 implements class_1935 {
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    private class_2680 defaultState;
    private class_1792 item;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        defaultState = stateFor(Map.of());
    }

    synchronized class_2680 stateFor(Map<class_2769<?>, Comparable<?>> entries) {
        return states.computeIfAbsent(Map.copyOf(entries), e -> new class_2680(this, entries));
    }

    public final class_2680 method_9564() { return defaultState; }
    protected final void method_9590(class_2680 state) { defaultState = state; }

    /** The BlockItem placing this block, or air. */
    @Override public class_1792 method_8389() {
        if (item == null) {
            for (class_1792 i : class_7923.field_41178) if (i instanceof class_1747 b && b.method_7711() == this) { item = i; break; }
            if (item == null) return class_1802.field_8162;
        }
        return item;
    }
    public static class_2248 method_9503(class_1792 item) { return item instanceof class_1747 b ? b.method_7711() : class_2246.field_10124; }

    public class_5250 method_9518() { return class_2561.method_43470(class_1792.prettyName(class_7923.field_41175.method_10221(this))); }

    /** Stand-in helper: the stacks that breaking this state drops (no tools or fortune here). */
    public List<class_1799> getDroppedStacks(class_2680 state) {
        String drop = field_23155.dropId;
        if (drop == null) return List.of();
        class_1792 i = drop.isEmpty() ? method_8389() : class_7923.field_41178.method_63535(class_2960.method_60654(drop));
        return i == class_1802.field_8162 ? List.of() : List.of(new class_1799(i));
    }

    /** What breaking the state drops (tool and block entity do not change it here). */
    public static java.util.List<class_1799> method_9562(class_2680 state, class_3218 world, class_2338 pos, class_2586 blockEntity, class_1297 entity, class_1799 tool) {
        return state.method_26204().getDroppedStacks(state);
    }

    @Override public String toString() { return "Block{" + class_7923.field_41175.method_10221(this) + "}"; }
}
