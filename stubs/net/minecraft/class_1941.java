// Stand-in for net.minecraft.world.CollisionView.
package net.minecraft;

public interface class_1941 extends class_1922 {
    boolean method_8587(class_1297 entity, class_238 box);
}
