// Stand-in for net.minecraft.block.Blocks: the blocks the code names plus those the host's world is built from.
package net.minecraft;

public final class class_2246 {
    private class_2246() {}
    private static class_4970.class_2251 settings(float hardness) { return class_4970.class_2251.method_9637().method_9632(hardness); }

    public static final class_2248 field_10124 = register("air", new class_2248(settings(0).air()));
    /**
     * Each drop here is one fixed item with no tool requirement or chance: stone gives cobblestone
     * even by hand, and leaves and short grass give nothing, unlike the game's loot tables.
     */
    public static final class_2248 field_10340 = register("stone", new class_2248(settings(1.5F).drops("minecraft:cobblestone")));
    public static final class_2248 field_10219 = register("grass_block", new class_2248(settings(0.6F).drops("minecraft:dirt")));
    public static final class_2248 field_10566 = register("dirt", new class_2248(settings(0.5F)));
    public static final class_2248 field_10445 = register("cobblestone", new class_2248(settings(2.0F)));
    public static final class_2248 field_9987 = register("bedrock", new class_2248(settings(-1.0F).drops(null)));
    public static final class_2248 field_10102 = register("sand", new class_2248(settings(0.5F)));
    public static final class_2248 field_10255 = register("gravel", new class_2248(settings(0.6F)));
    public static final class_2248 field_10431 = register("oak_log", new class_2248(settings(2.0F)));
    public static final class_2248 field_10511 = register("birch_log", new class_2248(settings(2.0F)));
    public static final class_2248 field_10037 = register("spruce_log", new class_2248(settings(2.0F)));
    public static final class_2248 field_10161 = register("oak_planks", new class_2248(settings(2.0F)));
    public static final class_2248 field_10503 = register("oak_leaves", new class_2248(settings(0.2F).method_22488().drops(null)));
    public static final class_2248 field_10418 = register("coal_ore", new class_2248(settings(3.0F).drops("minecraft:coal")));
    public static final class_2248 field_10212 = register("iron_ore", new class_2248(settings(3.0F).drops("minecraft:raw_iron")));
    public static final class_2248 field_27120 = register("copper_ore", new class_2248(settings(3.0F).drops("minecraft:raw_copper")));
    public static final class_2248 field_10571 = register("gold_ore", new class_2248(settings(3.0F).drops("minecraft:raw_gold")));
    public static final class_2248 field_10382 = register("water", new class_2248(settings(100.0F).fluid(class_3610.WATER)));
    public static final class_2248 field_10164 = register("lava", new class_2248(settings(100.0F).fluid(class_3610.LAVA)));
    public static final class_2248 field_10362 = register("farmland", new class_2248(settings(0.6F).shape(class_259.method_1081(0, 0, 0, 1, 0.9375, 1)).drops("minecraft:dirt")));
    public static final class_2248 field_10194 = register("dirt_path", new class_2248(settings(0.65F).shape(class_259.method_1081(0, 0, 0, 1, 0.9375, 1)).drops("minecraft:dirt")));
    public static final class_2248 field_10293 = register("wheat", new class_2302(settings(0).method_51371()));
    public static final class_2248 field_10479 = register("short_grass", new class_2261(settings(0).method_51371().drops(null)));
    public static final class_2248 field_10449 = register("poppy", new class_2261(settings(0)));
    public static final class_2248 field_10548 = register("cornflower", new class_2261(settings(0)));
    public static final class_2248 field_10226 = register("lily_of_the_valley", new class_2261(settings(0)));
    public static final class_2248 field_16999 = register("sweet_berry_bush", new class_2261(settings(0).drops("minecraft:sweet_berries")));
    public static final class_2248 field_10034 = register("chest", new class_2248(settings(2.5F).shape(class_259.method_1081(0.0625, 0, 0.0625, 0.9375, 0.875, 0.9375))));
    public static final class_2248 field_10181 = register("furnace", new class_2248(settings(3.5F)));
    public static final class_2248 field_16334 = register("smoker", new class_2248(settings(3.5F)));
    public static final class_2248 field_9980 = register("crafting_table", new class_2248(settings(2.5F)));
    public static final class_2248 field_10069 = register("red_bed", new class_2244(settings(0.2F)));
    public static final class_2248 field_10336 = register("torch", new class_2248(settings(0).method_9634()));
    public static final class_2248 field_10036 = register("fire", new class_2248(settings(0).method_9634().method_51371().drops(null)));
    public static final class_2248 field_22089 = register("soul_fire", new class_2248(settings(0).method_9634().method_51371().drops(null)));
    public static final class_2248 field_17350 = register("campfire", new class_2248(settings(2.0F).shape(class_259.method_1081(0, 0, 0, 1, 0.4375, 1))));
    public static final class_2248 field_23860 = register("soul_campfire", new class_2248(settings(2.0F).shape(class_259.method_1081(0, 0, 0, 1, 0.4375, 1))));
    public static final class_2248 field_10029 = register("cactus", new class_2248(settings(0.4F).shape(class_259.method_1081(0.0625, 0, 0.0625, 0.9375, 0.9375, 0.9375))));
    public static final class_2248 field_10092 = register("magma_block", new class_2248(settings(0.5F)));
    public static final class_2248 field_27879 = register("powder_snow", new class_2248(settings(0.25F).method_9634().drops(null)));

    static {
        // Tags hold only the blocks bound here instead of data-driven lists; logs has just oak,
        // birch and spruce, planks only oak, beds only red.
        class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("logs")).bind(field_10431, field_10511, field_10037);
        class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("coal_ores")).bind(field_10418);
        class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("planks")).bind(field_10161);
        class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("beds")).bind(field_10069);
        class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("iron_ores")).bind(field_10212);
        // The smoker is not in this pickaxe tag, though the game's tag includes it.
        class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("mineable/pickaxe")).bind(field_10340, field_10445,
                field_10418, field_10212, field_27120, field_10571, field_10181, field_10092);
        class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("mineable/axe")).bind(field_10431, field_10511, field_10037,
                field_10161, field_10034, field_9980, field_17350, field_23860);
        class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("mineable/shovel")).bind(field_10219, field_10566, field_10102,
                field_10255, field_10362, field_10194);
    }

    /** Stand-in helper: forces the blocks to be registered. */
    public static void bootstrap() {}

    private static class_2248 register(String id, class_2248 block) { return class_2378.method_10230(class_7923.field_41175, class_2960.method_60656(id), block); }
}
