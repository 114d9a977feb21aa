// Stand-in for net.minecraft.network.packet.s2c.play.PositionFlag (relative-teleport flags; none are used).
package net.minecraft;

public enum class_2709 {}
