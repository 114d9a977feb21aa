// Stand-in for net.minecraft.entity.effect.StatusEffects.
package net.minecraft;

public class class_1294 {
    public static final class_6880<class_1291> field_5898 = of("Absorption", true);
    public static final class_6880<class_1291> field_5907 = of("Resistance", true);
    public static final class_6880<class_1291> field_5914 = of("Health Boost", true);
    public static final class_6880<class_1291> field_5915 = of("Instant Health", true);
    public static final class_6880<class_1291> field_5918 = of("Fire Resistance", true);
    public static final class_6880<class_1291> field_5924 = of("Regeneration", true);

    /**
     * Direct, unregistered entries; Minecraft registers each effect in its registry.
     */
    private static class_6880<class_1291> of(String name, boolean beneficial) { return class_6880.method_40223(new class_1291(name, beneficial)); }
}
