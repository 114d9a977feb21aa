// Stand-in for net.minecraft.entity.mob.MobEntity: goals, navigation, look/jump controls, target, leash, despawning.
package net.minecraft;

public abstract class class_1308 extends class_1309 implements class_9817, class_9460 {
    protected final class_1355 field_6201 = new class_1355();
    protected final class_1355 field_6185 = new class_1355();
    protected class_1334 field_6204;
    protected class_1333 field_6206;
    protected class_1408 field_6189;
    private class_1309 target;
    private boolean persistent, aiDisabled;
    private class_1297 leashHolder;

    protected class_1308(class_1299<? extends class_1308> type, class_1937 world) {
        super(type, world);
        field_6204 = new class_1334(this);
        field_6206 = new class_1333(this);
        field_6189 = method_5965(world);
        if (world != null && !world.method_8608()) method_5959();
    }

    public static class_5132.class_5133 method_26828() {
        return new class_5132.class_5133().method_26868(class_5134.field_23716, 20.0).method_26868(class_5134.field_23719, 0.7)
                .method_26868(class_5134.field_23717, 16.0).method_26868(class_5134.field_23721, 2.0);
    }

    protected class_1408 method_5965(class_1937 world) { return new class_1409(this, world); }
    protected void method_5959() {}
    protected void method_5958(class_3218 world) {}
    protected class_1269 method_5992(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    public class_1408 method_5942() { return field_6189; }
    public class_1333 method_5988() { return field_6206; }
    public class_1334 method_5993() { return field_6204; }
    public class_1355 goalSelector() { return field_6201; }
    public class_1309 method_5968() { return target; }
    public void method_5980(class_1309 target) { this.target = target; }
    public void method_5971() { persistent = true; }
    public boolean method_17326() { return persistent; }
    public void method_5977(boolean disabled) { aiDisabled = disabled; }
    public boolean method_5987() { return aiDisabled; }
    public boolean method_5974(double distanceSquared) { return true; }

    @Override
    public final class_1269 method_5688(class_1657 player, class_1268 hand) {
        if (!method_5805()) return class_1269.field_5811;
        return method_5992(player, hand);
    }

    /** Target and goal selectors, navigation, mobTick, then the look and jump controls (as the game orders them). */
    @Override
    protected void method_6023() {
        // Unlike Minecraft, no move control ticks between mobTick and the look control.
        if (aiDisabled) return;
        field_6185.tick();
        field_6201.tick();
        field_6189.method_6360();
        method_5958((class_3218) method_37908());
        field_6206.tick();
        field_6204.method_6234();
    }

    @Override
    public void method_5773() {
        super.method_5773();
        if (!method_5805() || !(method_37908() instanceof class_3218 world)) return;
        if (leashHolder != null) tickLeash();
        if (!persistent && leashHolder == null) {
            // With no players nearest stays at Double.MAX_VALUE, so the mob is discarded, whereas
            // Minecraft keeps it; Minecraft also despawns mobs beyond 32 blocks at random, which
            // this stub does not.
            double nearest = Double.MAX_VALUE;
            for (class_1657 p : world.method_18456()) nearest = Math.min(nearest, method_5858(p));
            if (nearest > 128 * 128 && method_5974(nearest)) method_31472();
        }
    }

    private void tickLeash() {
        if (!leashHolder.method_5805()) { method_65894(); return; }
        double d = Math.sqrt(method_5858(leashHolder));
        if (d > 10.0) { method_65894(); return; }
        if (d > 6.0) {
            method_5762((leashHolder.method_23317() - method_23317()) / d * 0.1, 0, (leashHolder.method_23321() - method_23321()) / d * 0.1);
        }
    }

    // ---- Leashable
    @Override public boolean method_60953() { return leashHolder != null; }
    @Override public void method_60964(class_1297 holder, boolean sendPacket) { leashHolder = holder; }
    @Override public void method_65894() { leashHolder = null; }
    @Override public boolean method_71002(class_1657 player) { return leashHolder == null; }
    public class_1297 leashHolder() { return leashHolder; }

    @Override
    protected void method_5652(class_11372 view) {
        super.method_5652(view);
        view.method_71472("PersistenceRequired", persistent);
        view.method_71472("NoAI", aiDisabled);
    }

    @Override
    protected void method_5749(class_11368 view) {
        super.method_5749(view);
        persistent = view.method_71433("PersistenceRequired", persistent);
        aiDisabled = view.method_71433("NoAI", aiDisabled);
    }
}
