// Stand-in for net.minecraft.entity.MovementType (SELF).
package net.minecraft;

public enum class_1313 { field_6308 }
