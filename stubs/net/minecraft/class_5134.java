// Stand-in for net.minecraft.entity.attribute.EntityAttributes.
package net.minecraft;

public class class_5134 {
    public static final class_6880<class_1320> field_23716 = of("max_health", 20.0);
    public static final class_6880<class_1320> field_23717 = of("follow_range", 32.0);
    public static final class_6880<class_1320> field_23719 = of("movement_speed", 0.7);
    public static final class_6880<class_1320> field_23721 = of("attack_damage", 2.0);
    public static final class_6880<class_1320> field_23724 = of("armor", 0.0);
    public static final class_6880<class_1320> field_23725 = of("armor_toughness", 0.0);
    public static final class_6880<class_1320> field_23723 = of("attack_speed", 4.0);

    /**
     * Unregistered direct entries with defaults but no clamping range, unlike the game's.
     */
    private static class_6880<class_1320> of(String name, double fallback) {
        return class_6880.method_40223(new class_1320("attribute.name." + name, fallback));
    }
}
