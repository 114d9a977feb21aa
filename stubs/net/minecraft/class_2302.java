// Stand-in for net.minecraft.block.CropBlock: age 0..7 on farmland; mature drops the crop item (same id) and seeds.
package net.minecraft;

import java.util.List;

public class class_2302 extends class_2261 {
    public static final class_2758 field_10835 = class_2758.method_11867("age", 0, 7);

    public class_2302(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_10835, 0));
    }

    public int method_9827() { return 7; }
    public int method_9829(class_2680 state) { return state.method_11654(field_10835); }
    public class_2680 method_9828(int age) { return method_9564().method_11657(field_10835, Math.max(0, Math.min(age, method_9827()))); }
    public boolean method_9825(class_2680 state) { return method_9829(state) >= method_9827(); }

    @Override protected boolean method_9695(class_2680 floor, class_1922 world, class_2338 pos) { return floor.method_27852(class_2246.field_10362); }

    @Override public List<class_1799> getDroppedStacks(class_2680 state) {
        class_1792 seeds = method_8389();
        if (!method_9825(state)) return List.of(new class_1799(seeds));
        class_1792 crop = class_7923.field_41178.method_63535(class_7923.field_41175.method_10221(this));
        // A mature crop always gives one crop and two seeds here, where the game rolls a random
        // seed count.
        return List.of(new class_1799(crop), new class_1799(seeds, 2));
    }
}
