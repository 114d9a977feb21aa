// Stand-in for net.minecraft.client.render.VertexRendering: box outlines as 12 line segments.
package net.minecraft;

import org.joml.Matrix4f;

public final class class_9974 {
    private class_9974() {}

    public static void method_62292(class_4587 matrices, class_4588 buf, double x1, double y1, double z1, double x2, double y2, double z2,
                                    float r, float g, float b, float a) {
        float[] xs = {(float) x1, (float) x2}, ys = {(float) y1, (float) y2}, zs = {(float) z1, (float) z2};
        class_4587.class_4665 entry = matrices.method_23760();
        for (int i = 0; i < 2; i++) for (int j = 0; j < 2; j++) {
            line(entry, buf, xs[0], ys[i], zs[j], xs[1], ys[i], zs[j], 1, 0, 0, r, g, b, a);
            line(entry, buf, xs[i], ys[0], zs[j], xs[i], ys[1], zs[j], 0, 1, 0, r, g, b, a);
            line(entry, buf, xs[i], ys[j], zs[0], xs[i], ys[j], zs[1], 0, 0, 1, r, g, b, a);
        }
    }

    private static void line(class_4587.class_4665 e, class_4588 buf, float ax, float ay, float az, float bx, float by, float bz,
                             float nx, float ny, float nz, float r, float g, float b, float a) {
        Matrix4f m = e.method_23761();
        buf.method_22918(m, ax, ay, az).method_22915(r, g, b, a).method_60831(e, nx, ny, nz);
        buf.method_22918(m, bx, by, bz).method_22915(r, g, b, a).method_60831(e, nx, ny, nz);
    }
}
