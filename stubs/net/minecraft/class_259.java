// Stand-in for net.minecraft.util.shape.VoxelShapes: factories for the box shapes.
package net.minecraft;

public final class class_259 {
    private static final class_265 EMPTY = new Simple(null);
    private static final class_265 FULL = new Simple(new class_238(0, 0, 0, 1, 1, 1));

    private class_259() {}
    public static class_265 method_1073() { return EMPTY; }
    public static class_265 method_1077() { return FULL; }
    /**
     * Reversed corners are put in order by the box here; the game throws instead.
     */
    public static class_265 method_1081(double x1, double y1, double z1, double x2, double y2, double z2) { return new Simple(new class_238(x1, y1, z1, x2, y2, z2)); }

    static final class Simple extends class_265 {
        Simple(class_238 box) { super(box); }
    }
}
