// Stand-in for net.minecraft.block.entity.SmokerBlockEntity: a furnace that cooks food only.
package net.minecraft;

public class class_3723 extends class_2609 {
    public class_3723(class_2338 pos, class_2680 state) { super(pos, state); }
    @Override public class_2561 method_5476() { return class_2561.method_43470("Smoker"); }

    @Override
    protected class_1799 result(class_1799 input) {
        class_1799 out = resultOf(input);
        // Only cooked_ outputs; the game's smoker also bakes potatoes.
        return class_7923.field_41178.method_10221(out.method_7909()).method_12832().startsWith("cooked_") ? out : class_1799.field_8037;
    }
}
