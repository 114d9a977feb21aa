// Stand-in for net.minecraft.state.property.IntProperty.
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Accepts any range; Minecraft throws for a negative min or a max not above min.
 */
public final class class_2758 extends class_2769<Integer> {
    private final List<Integer> values = new ArrayList<>();

    private class_2758(String name, int min, int max) { super(name, Integer.class); for (int i = min; i <= max; i++) values.add(i); }
    public static class_2758 method_11867(String name, int min, int max) { return new class_2758(name, min, max); }
    @Override public Collection<Integer> method_11898() { return values; }
    @Override public String method_11901(Integer v) { return v.toString(); }
}
