// Stand-in for net.minecraft.screen.slot.Slot: one inventory slot shown by a screen handler.
package net.minecraft;

public class class_1735 {
    public final class_1263 field_7871;
    private final int index;
    public int field_7874;
    public final int field_7873, field_7872;

    public class_1735(class_1263 inventory, int index, int x, int y) { field_7871 = inventory; this.index = index; field_7873 = x; field_7872 = y; }

    public int getIndex() { return index; }
    public class_1799 method_7677() { return field_7871.method_5438(index); }
    public boolean method_7681() { return !method_7677().method_7960(); }
    public void method_7673(class_1799 stack) { field_7871.method_5447(index, stack); method_7668(); }
    public class_1799 method_7671(int amount) { return field_7871.method_5434(index, amount); }
    public boolean method_7680(class_1799 stack) { return true; }
    public boolean method_7674(class_1657 player) { return true; }
    public void method_7668() { field_7871.method_5431(); }
}
