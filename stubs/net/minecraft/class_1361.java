// Stand-in for net.minecraft.entity.ai.goal.LookAtEntityGoal: now and then looks at the nearest entity of a type.
package net.minecraft;

import java.util.EnumSet;

public class class_1361 extends class_1352 {
    private final class_1308 mob;
    private final Class<? extends class_1309> targetType;
    private final float range;
    private final float chance;
    private class_1297 target;
    private int lookTime;

    public class_1361(class_1308 mob, Class<? extends class_1309> targetType, float range) { this(mob, targetType, range, 0.02F); }
    public class_1361(class_1308 mob, Class<? extends class_1309> targetType, float range, float chance) {
        this.mob = mob; this.targetType = targetType; this.range = range; this.chance = chance;
        method_6265(EnumSet.of(class_4134.field_18406));
    }

    /**
     * Unlike Minecraft, which looks at the mob's current attack target when it has one, this stub
     * always searches for the nearest living entity of the given type.
     */
    @Override public boolean method_6264() {
        if (mob.method_59922().method_43057() >= chance) return false;
        target = null;
        double best = range * range;
        for (class_1309 e : mob.method_37908().method_8390(targetType, mob.method_5829().method_1009(range, 3.0, range), e -> e != mob && e.method_5805())) {
            double d = e.method_5858(mob);
            if (d <= best) { best = d; target = e; }
        }
        return target != null;
    }
    @Override public boolean method_6266() {
        return target != null && target.method_5805() && mob.method_5858(target) <= range * range && lookTime > 0;
    }
    @Override public void method_6269() { lookTime = 40 + mob.method_59922().method_43048(40); }
    @Override public void method_6270() { target = null; }
    @Override public void method_6268() {
        if (target == null) return;
        mob.method_5988().method_35111(target);
        lookTime--;
    }
}
