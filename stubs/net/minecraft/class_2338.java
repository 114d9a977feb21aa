// Stand-in for net.minecraft.util.math.BlockPos (immutable; iterate/iterateOutwards yield fresh positions).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) { super(x, y, z); }

    public static class_2338 method_49637(double x, double y, double z) {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
    public static class_2338 method_49638(class_2374 p) { return method_49637(p.method_10216(), p.method_10214(), p.method_10215()); }

    public class_2338 method_10062() { return this; }
    public class_2338 method_10069(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new class_2338(method_10263() + dx, method_10264() + dy, method_10260() + dz);
    }
    public class_2338 method_10084() { return method_10069(0, 1, 0); }
    public class_2338 method_10086(int n) { return method_10069(0, n, 0); }
    public class_2338 method_10074() { return method_10069(0, -1, 0); }
    public class_2338 method_10087(int n) { return method_10069(0, -n, 0); }
    public class_2338 method_10095() { return method_10093(class_2350.field_11043); }
    public class_2338 method_10072() { return method_10093(class_2350.field_11035); }
    public class_2338 method_10067() { return method_10093(class_2350.field_11039); }
    public class_2338 method_10078() { return method_10093(class_2350.field_11034); }
    public class_2338 method_10093(class_2350 d) { return method_10079(d, 1); }
    public class_2338 method_10079(class_2350 d, int n) {
        return method_10069(d.method_10148() * n, d.method_10164() * n, d.method_10165() * n);
    }
    public class_243 method_46558() { return class_243.method_24953(this); }
    public long method_10063() {
        return ((long) method_10263() & 0x3FFFFFFL) << 38 | ((long) method_10260() & 0x3FFFFFFL) << 12 | ((long) method_10264() & 0xFFFL);
    }
    public static class_2338 method_10092(long l) {
        return new class_2338((int) (l >> 38), (int) (l << 52 >> 52), (int) (l << 26 >> 38));
    }

    /** All positions of the box spanned by a and b, x fastest. */
    public static Iterable<class_2338> method_10097(class_2338 a, class_2338 b) {
        int x0 = Math.min(a.method_10263(), b.method_10263()), x1 = Math.max(a.method_10263(), b.method_10263());
        int y0 = Math.min(a.method_10264(), b.method_10264()), y1 = Math.max(a.method_10264(), b.method_10264());
        int z0 = Math.min(a.method_10260(), b.method_10260()), z1 = Math.max(a.method_10260(), b.method_10260());
        List<class_2338> out = new ArrayList<>();
        // Order here is x, then z, then y (layer by layer), whereas the game steps y before z.
        for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) for (int x = x0; x <= x1; x++) out.add(new class_2338(x, y, z));
        return out;
    }

    /** Positions within the ranges around center, in rings of growing Manhattan distance. */
    public static Iterable<class_2338> method_25996(class_2338 c, int rx, int ry, int rz) {
        // Every position is built into a list before returning, so radius 2 on each axis allocates
        // up to 125 positions at once; the game walks them lazily.
        List<class_2338> out = new ArrayList<>();
        for (int d = 0; d <= rx + ry + rz; d++) {
            for (int dx = -Math.min(d, rx); dx <= Math.min(d, rx); dx++) {
                int restY = d - Math.abs(dx);
                for (int dy = -Math.min(restY, ry); dy <= Math.min(restY, ry); dy++) {
                    int dz = restY - Math.abs(dy);
                    if (dz > rz) continue;
                    out.add(c.method_10069(dx, dy, dz));
                    if (dz != 0) out.add(c.method_10069(dx, dy, -dz));
                }
            }
        }
        return out;
    }
}
