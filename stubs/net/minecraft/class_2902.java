// Stand-in for net.minecraft.world.Heightmap: which blocks count when finding a column's top.
package net.minecraft;

public class class_2902 {
    /** WORLD_SURFACE, OCEAN_FLOOR, MOTION_BLOCKING, MOTION_BLOCKING_NO_LEAVES. */
    public enum class_2903 { field_13202, field_13200, field_13197, field_13203 }
}
