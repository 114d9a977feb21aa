// Stand-in for net.minecraft.entity.damage.DamageType (a record in the game): its message id.
package net.minecraft;

public record class_8110(String msgId) {}
