// Stand-in for net.minecraft.world.WorldView.
package net.minecraft;

public interface class_4538 extends class_1941 {
    class_2874 method_8597();
    boolean method_8608();
    default boolean method_22347(class_2338 pos) { return method_8320(pos).method_26215(); }
}
