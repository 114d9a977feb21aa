// Stand-in for net.minecraft.block.BedBlock: facing, part (foot/head), occupied; the head half drops the bed.
package net.minecraft;

import java.util.List;

public class class_2244 extends class_2383 {
    public static final class_2754<class_2742> field_9967 = class_2754.method_11850("part", class_2742.class);
    public static final class_2746 field_9968 = class_2746.method_11825("occupied");

    public class_2244(class_4970.class_2251 settings) {
        super(settings.shape(class_259.method_1081(0, 0, 0, 1, 0.5625, 1)));
        method_9590(method_9564().method_11657(field_11177, class_2350.field_11043).method_11657(field_9967, class_2742.field_12557).method_11657(field_9968, false));
    }

    /** The direction from this half to the other half. */
    public static class_2350 method_9488(class_2742 part, class_2350 facing) { return part == class_2742.field_12557 ? facing : facing.method_10153(); }

    @Override public List<class_1799> getDroppedStacks(class_2680 state) {
        return state.method_11654(field_9967) == class_2742.field_12560 ? super.getDroppedStacks(state) : List.of();
    }
}
