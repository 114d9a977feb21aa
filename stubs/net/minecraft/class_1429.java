// Stand-in for net.minecraft.entity.passive.AnimalEntity: love mode and breeding with a nearby animal of the same class.
package net.minecraft;

import java.util.EnumSet;

public abstract class class_1429 extends class_1296 {
    private int loveTicks;

    protected class_1429(class_1299<? extends class_1429> type, class_1937 world) { super(type, world); }

    public abstract boolean method_6481(class_1799 stack);

    public void method_6480(class_1657 player) { loveTicks = 600; }
    public boolean method_6479() { return loveTicks > 0; }

    /**
     * Minecraft's base animal class registers no goals, and each animal subclass adds its own, so
     * here every subclass gets these four.
     */
    @Override protected void method_5959() {
        field_6201.method_6277(1, new BreedGoal());
        field_6201.method_6277(5, new class_1394(this, 1.0));
        field_6201.method_6277(6, new class_1361(this, class_1657.class, 6.0F));
        field_6201.method_6277(7, new class_1376(this));
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (loveTicks > 0) loveTicks--;
    }

    private class_1429 findMate() {
        class_1429 best = null;
        double bestDist = 64;
        for (class_1429 other : method_37908().method_8390(class_1429.class, method_5829().method_1014(8.0), a -> a != this && a.getClass() == getClass() && a.method_6479() && !a.method_6109())) {
            double d = method_5858(other);
            if (d < bestDist) { bestDist = d; best = other; }
        }
        return best;
    }

    /** Two animals in love walk together; at 3 blocks a baby appears and both cool down for 6000 ticks. */
    private final class BreedGoal extends class_1352 {
        private class_1429 mate;

        BreedGoal() { method_6265(EnumSet.of(class_4134.field_18405, class_4134.field_18406)); }

        @Override public boolean method_6264() { return method_6479() && (mate = findMate()) != null; }
        @Override public boolean method_6266() { return mate != null && mate.method_5805() && mate.method_6479() && method_6479(); }
        @Override public void method_6270() { mate = null; method_5942().method_6340(); }
        @Override public void method_6268() {
            method_5988().method_35111(mate);
            // Unlike Minecraft's mate goal, which waits 60 ticks next to the mate, the baby is
            // spawned on the first tick within 3 blocks.
            if (method_5858(mate) > 9.0) { method_5942().method_6335(mate, 1.0); return; }
            if (!(method_37908() instanceof class_3218 world)) return;
            class_1297 child = method_5864().method_5883(world);
            if (child instanceof class_1296 baby) baby.method_5614(-24000);
            if (child != null) {
                child.method_5808((method_23317() + mate.method_23317()) / 2, method_23318(), (method_23321() + mate.method_23321()) / 2, 0, 0);
                world.method_8649(child);
            }
            method_5614(6000); mate.method_5614(6000);
            loveTicks = 0; mate.loveTicks = 0;
        }
    }
}
