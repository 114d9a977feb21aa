// Stand-in for net.minecraft.entity.ai.control.LookControl: turns the head (and pitch) toward a target for a moment.
package net.minecraft;

public class class_1333 {
    private final class_1308 mob;
    private double x, y, z;
    private float maxYaw = 10.0F, maxPitch = 40.0F;
    private int lookTicks;

    public class_1333(class_1308 mob) { this.mob = mob; }

    public void method_35111(class_1297 target) { method_6226(target, 10.0F, 40.0F); }
    public void method_6226(class_1297 target, float maxYawChange, float maxPitchChange) {
        lookAt(target.method_23317(), target.method_23320(), target.method_23321(), maxYawChange, maxPitchChange);
    }
    public void lookAt(double x, double y, double z) { lookAt(x, y, z, 10.0F, 40.0F); }
    public void lookAt(double x, double y, double z, float maxYawChange, float maxPitchChange) {
        this.x = x; this.y = y; this.z = z;
        maxYaw = maxYawChange; maxPitch = maxPitchChange;
        lookTicks = 2;
    }
    public boolean isLooking() { return lookTicks > 0; }

    public void tick() {
        if (lookTicks <= 0) {
            mob.method_5847(step(mob.method_5791(), mob.method_43078(), 10.0F));
            return;
        }
        lookTicks--;
        double dx = x - mob.method_23317(), dy = y - mob.method_23320(), dz = z - mob.method_23321();
        double h = Math.sqrt(dx * dx + dz * dz);
        // Minecraft clamps the head yaw to the mob's maximum head rotation from its body while the
        // mob is navigating; this stub never clamps it.
        if (h > 1.0E-5) mob.method_5847(step(mob.method_5791(), (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F, maxYaw));
        mob.method_36457(step(mob.method_36455(), (float) -Math.toDegrees(Math.atan2(dy, h)), maxPitch));
    }

    static float step(float from, float to, float max) {
        float d = class_3532.method_15393(to - from);
        return from + Math.max(-max, Math.min(max, d));
    }
}
