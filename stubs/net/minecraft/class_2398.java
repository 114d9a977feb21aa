// Stand-in for net.minecraft.particle.ParticleTypes: the particles the code spawns.
package net.minecraft;

public final class class_2398 {
    private class_2398() {}
    public static final class_2400 field_11201 = new class_2400("minecraft:heart");
    public static final class_2400 field_11211 = new class_2400("minecraft:happy_villager");
    public static final class_2396<class_2392> field_11218 = new class_2396<>("minecraft:item") {};
}
