// Stand-in for net.minecraft.component.type.ConsumableComponent: eat time and the on-consume effects (named here).
package net.minecraft;

import java.util.List;

public record class_10124(float comp_3085, List<Object> comp_3089) {
    public static final class_10124 FOOD = new class_10124(1.6F, List.of());
    public static final class_10124 DRINK = new class_10124(1.6F, List.of());
}
