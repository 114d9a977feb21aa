// Stand-in for net.minecraft.entity.passive.AbstractCowEntity: cows eat wheat.
package net.minecraft;

public abstract class class_10730 extends class_1429 {
    protected class_10730(class_1299<? extends class_10730> type, class_1937 world) { super(type, world); }
    /**
     * Checks one item here, not the real cow-food tag.
     */
    @Override public boolean method_6481(class_1799 stack) { return stack.method_31574(class_1802.field_8861); }
}
