// Stand-in for net.minecraft.client.render.Camera: a position and angles the host sets.
package net.minecraft;

public class class_4184 {
    private class_243 pos = class_243.field_1353;
    private float yaw, pitch;

    public class_243 method_19326() { return pos; }
    public float method_19330() { return yaw; }
    public float method_19329() { return pitch; }
    /** Host helper: moves the camera. */
    public void set(class_243 pos, float yaw, float pitch) { this.pos = pos; this.yaw = yaw; this.pitch = pitch; }
}
