// Stand-in for net.minecraft.block.entity.FurnaceBlockEntity.
package net.minecraft;

public class class_3866 extends class_2609 {
    public class_3866(class_2338 pos, class_2680 state) { super(pos, state); }
    /**
     * Ignores any custom name.
     */
    @Override public class_2561 method_5476() { return class_2561.method_43470("Furnace"); }
}
