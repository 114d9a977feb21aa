// Stand-in for net.minecraft.client.world.ClientWorld: the client's copy of the world.
package net.minecraft;

public class class_638 extends class_1937 {
    public class_638() { super(true); }
}
