// Stand-in for net.minecraft.util.ActionResult: sealed result of an interaction (pass, success, fail).
package net.minecraft;

public sealed interface class_1269 permits class_1269.class_9859, class_1269.class_9860, class_1269.class_9862 {
    class_9859 field_5811 = new class_9859();
    class_9860 field_5812 = new class_9860("success");
    class_9860 field_52422 = new class_9860("success_server");
    class_9860 field_21466 = new class_9860("consume");
    class_9862 field_5814 = new class_9862();

    default boolean method_23665() { return this instanceof class_9860; }

    final class class_9859 implements class_1269 {
        private class_9859() {}
        @Override public String toString() { return "PASS"; }
    }
    /**
     * A success carries only a name here, not the swing source and held-item data of the real one.
     */
    final class class_9860 implements class_1269 {
        private final String kind;
        private class_9860(String kind) { this.kind = kind; }
        @Override public String toString() { return kind.toUpperCase(java.util.Locale.ROOT); }
    }
    final class class_9862 implements class_1269 {
        private class_9862() {}
        @Override public String toString() { return "FAIL"; }
    }
}
