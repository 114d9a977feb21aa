// Stand-in for net.minecraft.entity.ai.goal.WanderAroundGoal: now and then walks to a random spot within 10 blocks.
package net.minecraft;

import java.util.EnumSet;

public class class_1379 extends class_1352 {
    protected final class_1314 mob;
    protected final double speed;
    protected int chance;
    private double x, y, z;

    public class_1379(class_1314 mob, double speed) { this(mob, speed, 120); }
    public class_1379(class_1314 mob, double speed, int chance) {
        this.mob = mob; this.speed = speed; this.chance = chance;
        method_6265(EnumSet.of(class_4134.field_18405));
    }

    @Override public boolean method_6264() {
        if (mob.method_59922().method_43048(chance) != 0) return false;
        class_243 to = findTarget();
        if (to == null) return false;
        x = to.field_1352; y = to.field_1351; z = to.field_1350;
        return true;
    }
    @Override public boolean method_6266() { return !mob.method_5942().method_6357(); }
    @Override public void method_6269() { mob.method_5942().method_6337(x, y, z, speed); }
    @Override public void method_6270() { mob.method_5942().method_6340(); }

    /** A random standing spot near the mob: the top of the ground column, or null if there is none. */
    protected class_243 findTarget() {
        // Vanilla uses NoPenaltyTargeting; this tries one random column within 10 blocks on x and
        // z, scanning 7 above to 7 below the mob.
        class_5819 r = mob.method_59922();
        class_1937 world = mob.method_37908();
        int bx = (int) Math.floor(mob.method_23317()) + r.method_43048(21) - 10;
        int bz = (int) Math.floor(mob.method_23321()) + r.method_43048(21) - 10;
        int by = (int) Math.floor(mob.method_23318());
        for (int y = by + 7; y >= by - 7; y--) {
            class_2338 p = new class_2338(bx, y, bz);
            if (world.solidTop(p.method_10074()) >= 0 && world.solidTop(p) < 0 && world.solidTop(p.method_10084()) < 0) return new class_243(bx + 0.5, y, bz + 0.5);
        }
        return null;
    }
}
