// Stand-in for net.minecraft.entity.Shearable.
package net.minecraft;

public interface class_5147 {
    void method_6636(class_3218 world, class_3419 category, class_1799 shears);
    boolean method_27072();
}
