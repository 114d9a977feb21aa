// Stand-in for net.minecraft.item.Items: every item the code names plus the host world's blocks, tools and foods.
package net.minecraft;

public final class class_1802 {
    private class_1802() {}

    public static final class_1792 field_8162 = item("air", new class_1792.class_1793());
    public static final class_1792 field_8469 = item("glass_bottle", new class_1792.class_1793());
    public static final class_1792 field_8550 = item("bucket", new class_1792.class_1793().method_7889(16));
    public static final class_1792 field_8103 = item("milk_bucket", new class_1792.class_1793().method_7889(1).method_7896(field_8550).method_57349(class_9334.field_53964, new class_10124(1.6F, java.util.List.<Object>of("clear_all_effects"))));
    public static final class_1792 field_8574 = item("potion", new class_1792.class_1793().method_7889(1).method_7896(field_8469).method_57349(class_9334.field_53964, class_10124.DRINK).method_57349(class_9334.field_49651, class_1844.field_49274));
    public static final class_1792 field_8270 = block("grass_block", "grass_block", new class_1792.class_1793());
    public static final class_1792 field_8831 = block("dirt", "dirt", new class_1792.class_1793());
    public static final class_1792 field_20391 = block("stone", "stone", new class_1792.class_1793());
    public static final class_1792 field_20412 = block("cobblestone", "cobblestone", new class_1792.class_1793());
    public static final class_1792 field_8858 = block("sand", "sand", new class_1792.class_1793());
    public static final class_1792 field_8110 = block("gravel", "gravel", new class_1792.class_1793());
    public static final class_1792 field_8583 = block("oak_log", "oak_log", new class_1792.class_1793());
    public static final class_1792 field_8170 = block("birch_log", "birch_log", new class_1792.class_1793());
    public static final class_1792 field_8688 = block("spruce_log", "spruce_log", new class_1792.class_1793());
    public static final class_1792 field_8118 = block("oak_planks", "oak_planks", new class_1792.class_1793());
    public static final class_1792 field_17503 = block("oak_leaves", "oak_leaves", new class_1792.class_1793());
    public static final class_1792 field_8604 = block("coal_ore", "coal_ore", new class_1792.class_1793());
    public static final class_1792 field_8599 = block("iron_ore", "iron_ore", new class_1792.class_1793());
    public static final class_1792 field_29021 = block("copper_ore", "copper_ore", new class_1792.class_1793());
    public static final class_1792 field_8775 = block("gold_ore", "gold_ore", new class_1792.class_1793());
    public static final class_1792 field_8106 = block("chest", "chest", new class_1792.class_1793());
    public static final class_1792 field_8732 = block("furnace", "furnace", new class_1792.class_1793());
    public static final class_1792 field_16309 = block("smoker", "smoker", new class_1792.class_1793());
    public static final class_1792 field_8465 = block("crafting_table", "crafting_table", new class_1792.class_1793());
    public static final class_1792 field_8789 = block("red_bed", "red_bed", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8810 = block("torch", "torch", new class_1792.class_1793());
    public static final class_1792 field_17346 = block("campfire", "campfire", new class_1792.class_1793());
    public static final class_1792 field_17520 = block("cactus", "cactus", new class_1792.class_1793());
    public static final class_1792 field_8880 = block("poppy", "poppy", new class_1792.class_1793());
    public static final class_1792 field_17513 = block("cornflower", "cornflower", new class_1792.class_1793());
    public static final class_1792 field_17514 = block("lily_of_the_valley", "lily_of_the_valley", new class_1792.class_1793());
    public static final class_1792 field_8317 = block("wheat_seeds", "wheat", new class_1792.class_1793());
    public static final class_1792 field_16998 = block("sweet_berries", "sweet_berry_bush", new class_1792.class_1793().food(2, 0.4F));
    public static final class_1792 field_8713 = item("coal", new class_1792.class_1793());
    public static final class_1792 field_8665 = item("charcoal", new class_1792.class_1793());
    public static final class_1792 field_33400 = item("raw_iron", new class_1792.class_1793());
    public static final class_1792 field_33401 = item("raw_copper", new class_1792.class_1793());
    public static final class_1792 field_33402 = item("raw_gold", new class_1792.class_1793());
    public static final class_1792 field_8620 = item("iron_ingot", new class_1792.class_1793());
    public static final class_1792 field_8695 = item("gold_ingot", new class_1792.class_1793());
    public static final class_1792 field_27022 = item("copper_ingot", new class_1792.class_1793());
    public static final class_1792 field_8477 = item("diamond", new class_1792.class_1793());
    public static final class_1792 field_8687 = item("emerald", new class_1792.class_1793());
    public static final class_1792 field_27063 = item("amethyst_shard", new class_1792.class_1793());
    public static final class_1792 field_38746 = item("echo_shard", new class_1792.class_1793());
    public static final class_1792 field_8207 = item("heart_of_the_sea", new class_1792.class_1793());
    public static final class_1792 field_8864 = item("nautilus_shell", new class_1792.class_1793());
    public static final class_1792 field_8075 = item("gold_nugget", new class_1792.class_1793());
    public static final class_1792 field_20414 = item("honeycomb", new class_1792.class_1793());
    public static final class_1792 field_8600 = item("stick", new class_1792.class_1793());
    public static final class_1792 field_8861 = item("wheat", new class_1792.class_1793());
    public static final class_1792 field_8606 = item("bone", new class_1792.class_1793());
    public static final class_1792 field_8276 = item("string", new class_1792.class_1793());
    public static final class_1792 field_8529 = item("book", new class_1792.class_1793());
    public static final class_1792 field_8598 = item("enchanted_book", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8448 = item("name_tag", new class_1792.class_1793());
    public static final class_1792 field_8719 = item("lead", new class_1792.class_1793());
    public static final class_1792 field_8868 = item("shears", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8255 = item("shield", new class_1792.class_1793().method_7889(1));
    public static final class_1792 field_8288 = item("totem_of_undying", new class_1792.class_1793().method_7889(1));
    /**
     * Tools carry only attack damage and mining speed, with no durability or attack-speed modifier
     * as in Minecraft.
     */
    public static final class_1792 field_8647 = item("wooden_pickaxe", new class_1792.class_1793().tool(1, "pickaxe", 2.0F));
    public static final class_1792 field_8387 = item("stone_pickaxe", new class_1792.class_1793().tool(2, "pickaxe", 4.0F));
    public static final class_1792 field_8403 = item("iron_pickaxe", new class_1792.class_1793().tool(3, "pickaxe", 6.0F));
    public static final class_1792 field_8406 = item("wooden_axe", new class_1792.class_1793().tool(6, "axe", 2.0F));
    public static final class_1792 field_8062 = item("stone_axe", new class_1792.class_1793().tool(8, "axe", 4.0F));
    public static final class_1792 field_8475 = item("iron_axe", new class_1792.class_1793().tool(8, "axe", 6.0F));
    /**
     * Shovel damage bonuses here sit 0.5 above Minecraft's 1.5, 2.5 and 3.5.
     */
    public static final class_1792 field_8876 = item("wooden_shovel", new class_1792.class_1793().tool(2, "shovel", 2.0F));
    public static final class_1792 field_8776 = item("stone_shovel", new class_1792.class_1793().tool(3, "shovel", 4.0F));
    public static final class_1792 field_8699 = item("iron_shovel", new class_1792.class_1793().tool(4, "shovel", 6.0F));
    public static final class_1792 field_8091 = item("wooden_sword", new class_1792.class_1793().tool(3));
    public static final class_1792 field_8528 = item("stone_sword", new class_1792.class_1793().tool(4));
    public static final class_1792 field_8371 = item("iron_sword", new class_1792.class_1793().tool(5));
    public static final class_1792 field_8229 = item("bread", new class_1792.class_1793().food(5, 6.0F));
    public static final class_1792 field_8279 = item("apple", new class_1792.class_1793().food(4, 2.4F));
    public static final class_1792 field_8176 = item("cooked_beef", new class_1792.class_1793().food(8, 12.8F));
    public static final class_1792 field_8261 = item("cooked_porkchop", new class_1792.class_1793().food(8, 12.8F));
    public static final class_1792 field_8347 = item("cooked_mutton", new class_1792.class_1793().food(6, 9.6F));
    public static final class_1792 field_8544 = item("cooked_chicken", new class_1792.class_1793().food(6, 7.2F));
    public static final class_1792 field_8423 = item("cookie", new class_1792.class_1793().food(2, 0.4F));
    public static final class_1792 field_8497 = item("melon_slice", new class_1792.class_1793().food(2, 1.2F));
    public static final class_1792 field_8179 = item("carrot", new class_1792.class_1793().food(3, 3.6F));
    public static final class_1792 field_8512 = item("baked_potato", new class_1792.class_1793().food(5, 6.0F));
    public static final class_1792 field_28659 = item("glow_berries", new class_1792.class_1793().food(2, 0.4F));
    public static final class_1792 field_8046 = item("beef", new class_1792.class_1793().food(3, 1.8F));
    public static final class_1792 field_8389 = item("porkchop", new class_1792.class_1793().food(3, 1.8F));
    public static final class_1792 field_8748 = item("mutton", new class_1792.class_1793().food(2, 1.2F));
    public static final class_1792 field_8504 = item("rabbit", new class_1792.class_1793().food(3, 1.8F));
    public static final class_1792 field_8429 = item("cod", new class_1792.class_1793().food(2, 0.4F));
    public static final class_1792 field_8209 = item("salmon", new class_1792.class_1793().food(2, 0.4F));
    public static final class_1792 field_8766 = item("dried_kelp", new class_1792.class_1793().food(1, 0.6F));
    public static final class_1792 field_8726 = item("chicken", new class_1792.class_1793().food(2, 1.2F, "hunger"));
    public static final class_1792 field_8511 = item("rotten_flesh", new class_1792.class_1793().food(4, 0.8F, "hunger"));
    public static final class_1792 field_8680 = item("spider_eye", new class_1792.class_1793().food(2, 3.2F, "poison"));
    public static final class_1792 field_8635 = item("poisonous_potato", new class_1792.class_1793().food(2, 1.2F, "poison"));
    public static final class_1792 field_8323 = item("pufferfish", new class_1792.class_1793().food(1, 0.2F, "hunger", "nausea", "poison"));

    /** Stand-in helper: forces the items to be registered. */
    public static void bootstrap() {}

    /**
     * Passes the settings on without a registry key, which Minecraft's own item registration sets
     * first.
     */
    private static class_1792 item(String id, class_1792.class_1793 settings) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), new class_1792(settings));
    }
    private static class_1792 block(String id, String blockId, class_1792.class_1793 settings) {
        return class_2378.method_10230(class_7923.field_41178, class_2960.method_60656(id), new class_1747("minecraft:" + blockId, settings));
    }
}
