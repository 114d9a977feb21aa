// Stand-in for net.minecraft.util.math.Direction (+ Axis): real enums with intermediary constant names.
package net.minecraft;

public enum class_2350 implements class_3542 {
    field_11033("down", 0, -1, 0),
    field_11036("up", 0, 1, 0),
    field_11043("north", 0, 0, -1),
    field_11035("south", 0, 0, 1),
    field_11039("west", -1, 0, 0),
    field_11034("east", 1, 0, 0);

    private final String name;
    private final int dx, dy, dz;

    class_2350(String name, int dx, int dy, int dz) { this.name = name; this.dx = dx; this.dy = dy; this.dz = dz; }

    public int method_10148() { return dx; }
    public int method_10164() { return dy; }
    public int method_10165() { return dz; }
    /**
     * A new vector is built on each call here; the game returns one vector stored per constant, so
     * identity comparisons differ.
     */
    public class_2382 method_10163() { return new class_2382(dx, dy, dz); }
    public class_2351 method_10166() { return dx != 0 ? class_2351.field_11048 : dy != 0 ? class_2351.field_11052 : class_2351.field_11051; }
    public String method_10151() { return name; }
    @Override public String method_15434() { return name; }

    public class_2350 method_10153() {
        return switch (this) {
            case field_11033 -> field_11036; case field_11036 -> field_11033;
            case field_11043 -> field_11035; case field_11035 -> field_11043;
            case field_11039 -> field_11034; case field_11034 -> field_11039;
        };
    }
    /** North → east → south → west; vertical directions are rejected as in the game. */
    public class_2350 method_10170() {
        return switch (this) {
            case field_11043 -> field_11034; case field_11034 -> field_11035;
            case field_11035 -> field_11039; case field_11039 -> field_11043;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
    public class_2350 method_10160() { return method_10170().method_10153(); }

    /** Horizontal index as the game counts it: south 0, west 1, north 2, east 3. */
    public int method_10161() {
        return switch (this) { case field_11035 -> 0; case field_11039 -> 1; case field_11043 -> 2; case field_11034 -> 3; default -> -1; };
    }
    public static class_2350 method_10139(int i) {
        return switch (Math.floorMod(i, 4)) { case 0 -> field_11035; case 1 -> field_11039; case 2 -> field_11043; default -> field_11034; };
    }
    /** The horizontal direction a yaw in degrees faces. */
    public static class_2350 method_10150(double yaw) { return method_10139((int) Math.floor(yaw / 90.0 + 0.5)); }
    public static class_2350 method_10168(String name) {
        for (class_2350 d : values()) if (d.name.equals(name)) return d;
        return null;
    }
    @Override public String toString() { return name; }

    public enum class_2351 implements class_3542 {
        field_11048("x"), field_11052("y"), field_11051("z");
        private final String name;
        class_2351(String name) { this.name = name; }
        @Override public String method_15434() { return name; }
        @Override public String toString() { return name; }
    }
}
