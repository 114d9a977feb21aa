// Stand-in for net.minecraft.block.entity.ChestBlockEntity: 27 slots.
package net.minecraft;

public class class_2595 extends class_2624 {
    public class_2595(class_2338 pos, class_2680 state) { super(pos, state, 27); }
    /**
     * The game names a chest by translation key, not by this literal.
     */
    @Override public class_2561 method_5476() { return class_2561.method_43470("Chest"); }
}
