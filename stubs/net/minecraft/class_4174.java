// Stand-in for net.minecraft.component.type.FoodComponent (nutrition, saturation, canAlwaysEat).
package net.minecraft;

public record class_4174(int comp_2491, float comp_2492, boolean comp_2493) {}
