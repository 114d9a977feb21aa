// Stand-in for net.minecraft.util.shape.VoxelShape: here a single box in block-local coordinates, or empty.
package net.minecraft;

/**
 * Holds at most one box, while a Minecraft shape can join several boxes into one outline.
 */
public abstract class class_265 {
    protected final class_238 box; // null when empty

    protected class_265(class_238 box) { this.box = box; }

    public boolean method_1110() { return box == null; }
    public double method_1105(class_2350.class_2351 axis) {
        if (box == null) return Double.NEGATIVE_INFINITY;
        return axis == class_2350.class_2351.field_11048 ? box.field_1320 : axis == class_2350.class_2351.field_11052 ? box.field_1325 : box.field_1324;
    }
    public double method_1091(class_2350.class_2351 axis) {
        if (box == null) return Double.POSITIVE_INFINITY;
        return axis == class_2350.class_2351.field_11048 ? box.field_1323 : axis == class_2350.class_2351.field_11052 ? box.field_1322 : box.field_1321;
    }
    public class_238 method_1107() {
        if (box == null) throw new UnsupportedOperationException("No bounds for empty shape.");
        return box;
    }
    public class_265 method_1096(double x, double y, double z) { return box == null ? this : new class_259.Simple(box.method_989(x, y, z)); }
}
