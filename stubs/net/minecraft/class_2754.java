// Stand-in for net.minecraft.state.property.EnumProperty.
package net.minecraft;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Values with duplicate names are accepted here; Minecraft's EnumProperty throws on them.
 */
public final class class_2754<T extends Enum<T> & class_3542> extends class_2769<T> {
    private final List<T> values;

    private class_2754(String name, Class<T> type, List<T> values) { super(name, type); this.values = values; }
    public static <T extends Enum<T> & class_3542> class_2754<T> method_11850(String name, Class<T> type) {
        return new class_2754<>(name, type, Arrays.asList(type.getEnumConstants()));
    }
    @SafeVarargs
    public static <T extends Enum<T> & class_3542> class_2754<T> method_11849(String name, Class<T> type, T... values) {
        return new class_2754<>(name, type, List.of(values));
    }
    @Override public Collection<T> method_11898() { return values; }
    @Override public String method_11901(T v) { return v.method_15434(); }
}
