// Stand-in for net.minecraft.entity.ai.control.JumpControl: a one-tick jump request.
package net.minecraft;

public class class_1334 {
    private final class_1308 mob;
    protected boolean field_6365;

    public class_1334(class_1308 mob) { this.mob = mob; }
    public void method_6233() { field_6365 = true; }
    public void method_6234() { mob.method_6100(field_6365); field_6365 = false; }
}
