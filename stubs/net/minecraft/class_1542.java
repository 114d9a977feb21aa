// Stand-in for net.minecraft.entity.ItemEntity: a dropped stack that falls, is picked up by players, and despawns.
package net.minecraft;

public class class_1542 extends class_1297 {
    private class_1799 stack = class_1799.field_8037;
    private int pickupDelay = 10;

    public class_1542(class_1299<? extends class_1542> type, class_1937 world) { super(type, world); }
    public class_1542(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6052, world);
        method_5814(x, y, z);
        this.stack = stack;
    }

    public class_1799 method_6983() { return stack; }
    public void method_6979(class_1799 stack) { this.stack = stack; }
    public void method_6982(int ticks) { pickupDelay = ticks; }
    public boolean method_6977() { return pickupDelay > 0; }
    @Override public class_2561 method_5477() { return stack.method_7964(); }

    /**
     * Never merges with nearby dropped stacks, unlike Minecraft's item entities.
     */
    @Override
    public void method_5773() {
        super.method_5773();
        if (stack.method_7960()) { method_31472(); return; }
        if (pickupDelay > 0) pickupDelay--;
        tickPhysics(0.04, 0.98);
        if (field_6012 >= 6000) { method_31472(); return; }
        if (pickupDelay == 0 && method_37908() instanceof class_3218 world) {
            for (class_3222 p : world.method_18456()) {
                if (p.method_5805() && p.method_5829().method_1014(1.0).method_994(method_5829())) {
                    p.method_31548().method_7394(stack);
                    if (stack.method_7960()) { method_31472(); return; }
                }
            }
        }
    }

    /**
     * Any damage removes the item at once, unlike Minecraft, where a dropped item has health that
     * the damage must use up.
     */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) { method_31472(); return true; }

    @Override protected void method_5652(class_11372 view) { class_1262.writeStack(view.method_71461("Item"), stack); }
    @Override protected void method_5749(class_11368 view) { stack = class_1262.readStack(view.method_71434("Item")); }
}
