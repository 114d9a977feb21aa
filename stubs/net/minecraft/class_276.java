// Stand-in for net.minecraft.client.gl.Framebuffer: only its size.
package net.minecraft;

public abstract class class_276 {
    public int field_1482, field_1481;

    protected class_276(int width, int height) { field_1482 = width; field_1481 = height; }
}
