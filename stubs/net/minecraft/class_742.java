// Stand-in for net.minecraft.client.network.AbstractClientPlayerEntity.
package net.minecraft;

public abstract class class_742 extends class_1657 {
    protected class_742(class_638 world, String name) { super(world, name); }
}
