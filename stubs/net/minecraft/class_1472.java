// Stand-in for net.minecraft.entity.passive.SheepEntity: eats wheat; shearing drops wool until it regrows.
package net.minecraft;

public class class_1472 extends class_1429 implements class_5147 {
    private boolean sheared;
    private int regrowTicks;

    public class_1472(class_1299<? extends class_1472> type, class_1937 world) { super(type, world); }

    public static class_5132.class_5133 createSheepAttributes() { return method_26828().method_26868(class_5134.field_23716, 8.0).method_26868(class_5134.field_23719, 0.23); }

    @Override public boolean method_6481(class_1799 stack) { return stack.method_31574(class_1802.field_8861); }
    public boolean method_6629() { return sheared; }
    public void method_6635(boolean sheared) { this.sheared = sheared; regrowTicks = sheared ? 1200 : 0; }
    @Override public boolean method_27072() { return method_5805() && !sheared && !method_6109(); }

    @Override
    public void method_6636(class_3218 world, class_3419 category, class_1799 shears) {
        method_6635(true);
        class_1792 wool = class_7923.field_41178.method_10223(class_2960.method_60656("white_wool"));
        if (wool != class_1802.field_8162) method_5775(world, new class_1799(wool, 1 + method_59922().method_43048(3)));
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Wool regrows here after a 1200-tick timer, while Minecraft's sheep regrow it only by
        // eating grass.
        if (sheared && --regrowTicks <= 0) sheared = false;
    }

    @Override protected void method_5652(class_11372 view) { super.method_5652(view); view.method_71472("Sheared", sheared); }
    @Override protected void method_5749(class_11368 view) { super.method_5749(view); method_6635(view.method_71433("Sheared", false)); }
}
