// Stand-in for net.minecraft.command.CommandRegistryAccess (never read by the mod).
package net.minecraft;

public interface class_7157 {}
