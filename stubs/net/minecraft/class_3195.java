// Stand-in for net.minecraft.world.gen.structure.Structure: only a type here.
package net.minecraft;

public abstract class class_3195 {}
