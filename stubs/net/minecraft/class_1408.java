// Stand-in for net.minecraft.entity.ai.pathing.EntityNavigation: walks the mob in a straight line toward a target,
// jumping onto one-block steps; idle when it has arrived or made no progress for 60 ticks.
package net.minecraft;

public abstract class class_1408 {
    protected final class_1308 field_6684;
    protected final class_1937 field_6677;
    private class_243 target;
    private class_1297 targetEntity;
    private double speed;
    private boolean canSwim;
    private int ticks;
    private double bestDistance;
    private int stuckChecks;

    protected class_1408(class_1308 mob, class_1937 world) { field_6684 = mob; field_6677 = world; }

    public void method_6354(boolean canSwim) { this.canSwim = canSwim; }
    public boolean canSwim() { return canSwim; }
    public boolean method_6357() { return target == null; }
    public boolean method_23966() { return target != null; }
    public class_2338 method_6355() { return target == null ? null : class_2338.method_49638(target); }

    public boolean method_6337(double x, double y, double z, double speed) {
        targetEntity = null;
        return begin(new class_243(x, y, z), speed);
    }
    public boolean method_6335(class_1297 entity, double speed) {
        targetEntity = entity;
        return begin(entity.method_19538(), speed);
    }

    private boolean begin(class_243 to, double speed) {
        // Targets more than 128 blocks away are refused here, while Minecraft bounds the search by
        // the mob's follow range attribute and computes a path.
        if (to.method_1025(field_6684.method_19538()) > 128 * 128) { method_6340(); return false; }
        target = to;
        this.speed = speed;
        ticks = 0;
        stuckChecks = 0;
        bestDistance = Double.MAX_VALUE;
        return true;
    }

    public void method_6340() {
        if (target != null) { field_6684.field_6250 = 0.0F; field_6684.method_6125(0.0F); }
        target = null;
        targetEntity = null;
    }

    public void method_6360() {
        if (target == null) return;
        if (targetEntity != null) {
            if (!targetEntity.method_5805()) { method_6340(); return; }
            target = targetEntity.method_19538();
        }
        double dx = target.field_1352 - field_6684.method_23317(), dz = target.field_1350 - field_6684.method_23321();
        double dy = target.field_1351 - field_6684.method_23318();
        double dist = Math.sqrt(dx * dx + dz * dz);
        double reach = targetEntity != null ? 1.5 : Math.max(0.5, field_6684.method_17681() / 2.0 + 0.2);
        if (dist < reach && Math.abs(dy) < 2.0) { method_6340(); return; }
        if (++ticks % 20 == 0) {
            if (dist > bestDistance - 0.5 && ++stuckChecks >= 3) { method_6340(); return; }
            if (dist < bestDistance - 0.5) stuckChecks = 0;
            bestDistance = Math.min(bestDistance, dist);
        }
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
        yaw = class_1333.step(field_6684.method_36454(), yaw, 90.0F);
        field_6684.method_36456(yaw);
        field_6684.method_5636(yaw);
        float moveSpeed = (float) (speed * field_6684.method_45325(class_5134.field_23719));
        field_6684.method_6125(moveSpeed);
        field_6684.field_6250 = moveSpeed;
        if (field_6684.method_24828() && (field_6684.field_5976 || stepAhead(dx / dist, dz / dist))) field_6684.method_5993().method_6233();
        // The swim flag also makes the mob jump in water here, which Minecraft leaves to a swim
        // goal; its navigation uses the flag only for path finding.
        if (canSwim && field_6684.method_5799()) field_6684.method_5993().method_6233();
    }

    /** A solid block at the feet just ahead with room above it. */
    private boolean stepAhead(double nx, double nz) {
        double ahead = field_6684.method_17681() / 2.0 + 0.4;
        class_2338 feet = class_2338.method_49637(field_6684.method_23317() + nx * ahead, field_6684.method_23318() + 0.01, field_6684.method_23321() + nz * ahead);
        double top = field_6677.solidTop(feet);
        return top > 0.6 && field_6677.solidTop(feet.method_10084()) < 0 && field_6677.solidTop(feet.method_10086(2)) < 0;
    }
}
