// Stand-in for net.minecraft.entity.EntityPose (STANDING, SLEEPING, SWIMMING, CROUCHING, DYING).
package net.minecraft;

public enum class_4050 { field_18076, field_18078, field_18079, field_18081, field_18082 }
