// Stand-in for net.minecraft.entity.data.TrackedDataHandlerRegistry.
package net.minecraft;

public class class_2943 {
    public static final class_2941<Integer> field_13327 = class_2941.of(Integer.class);
    public static final class_2941<Float> field_13320 = class_2941.of(Float.class);
    public static final class_2941<String> field_13326 = class_2941.of(String.class);
    public static final class_2941<Boolean> field_13323 = class_2941.of(Boolean.class);
}
