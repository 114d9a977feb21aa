// Stand-in for net.minecraft.world.dimension.DimensionType (bedWorks only).
package net.minecraft;

public record class_2874(boolean comp_648) {}
