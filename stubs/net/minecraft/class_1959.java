// Stand-in for net.minecraft.world.biome.Biome (the stand-in world is all plains).
package net.minecraft;

public final class class_1959 {
    public static final class_5321<class_2378<class_1959>> REGISTRY = class_5321.method_29180(class_2960.method_60656("worldgen/biome"));
    public static final class_6880<class_1959> PLAINS = new class_6880.class_6883<>(class_5321.method_29179(REGISTRY, class_2960.method_60656("plains")), new class_1959());
}
