// Stand-in for net.minecraft.entity.effect.StatusEffect: a named effect.
package net.minecraft;

public class class_1291 {
    private final String name;
    private final boolean beneficial;

    public class_1291(String name, boolean beneficial) { this.name = name; this.beneficial = beneficial; }
    /**
     * Returns the name as literal text, where Minecraft gives a translatable one.
     */
    public class_2561 method_5560() { return class_2561.method_43470(name); }
    public boolean method_5573() { return beneficial; }
}
