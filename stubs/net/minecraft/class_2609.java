// Stand-in for net.minecraft.block.entity.AbstractFurnaceBlockEntity: slot 0 input, 1 fuel, 2 output; 200 ticks per item.
package net.minecraft;

import java.util.Map;

public abstract class class_2609 extends class_2624 {
    private static final Map<String, String> RESULTS = Map.of(
            "raw_iron", "iron_ingot", "raw_gold", "gold_ingot", "raw_copper", "copper_ingot",
            "iron_ore", "iron_ingot", "gold_ore", "gold_ingot", "copper_ore", "copper_ingot",
            "beef", "cooked_beef", "porkchop", "cooked_porkchop", "mutton", "cooked_mutton", "chicken", "cooked_chicken");
    private int burnTime, cookTime;

    protected class_2609(class_2338 pos, class_2680 state) { super(pos, state, 3); }

    public boolean isBurning() { return burnTime > 0; }
    public int cookTime() { return cookTime; }

    /** The smelting result of the stack, or EMPTY (raw ores, ores, logs to charcoal, raw meat). */
    public static class_1799 resultOf(class_1799 input) {
        if (input.method_7960()) return class_1799.field_8037;
        String path = class_7923.field_41178.method_10221(input.method_7909()).method_12832();
        String out = path.endsWith("_log") ? "charcoal" : RESULTS.get(path);
        return out == null ? class_1799.field_8037 : new class_1799(class_7923.field_41178.method_10223(class_2960.method_60656(out)));
    }

    /** What this furnace makes of the input. */
    protected class_1799 result(class_1799 input) { return resultOf(input); }

    /** Burn ticks one fuel item gives (coal and charcoal 1600, logs and planks 300, sticks 100). */
    public static int fuelTime(class_1799 fuel) {
        // Only these fuels burn here; the game accepts many more, such as lava buckets.
        if (fuel.method_7960()) return 0;
        String path = class_7923.field_41178.method_10221(fuel.method_7909()).method_12832();
        if (path.equals("coal") || path.equals("charcoal")) return 1600;
        if (path.endsWith("_log") || path.endsWith("_planks")) return 300;
        return path.equals("stick") ? 100 : 0;
    }

    @Override
    public void tick() {
        if (burnTime > 0) burnTime--;
        class_1799 input = method_5438(0), output = method_5438(2);
        class_1799 result = result(input);
        boolean fits = !result.method_7960() && (output.method_7960()
                || class_1799.method_31577(output, result) && output.method_7947() < output.method_7914());
        if (burnTime == 0 && fits && fuelTime(method_5438(1)) > 0) {
            burnTime = fuelTime(method_5438(1));
            method_5438(1).method_7934(1);
        }
        if (burnTime > 0 && fits) {
            // Every result takes 200 ticks here; the game reads the cooking time from the smelting
            // recipe.
            if (++cookTime >= 200) {
                cookTime = 0;
                input.method_7934(1);
                if (output.method_7960()) method_5447(2, result); else output.method_7933(1);
            }
        } else cookTime = 0;
    }
}
