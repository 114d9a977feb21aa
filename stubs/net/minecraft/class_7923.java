// Stand-in for net.minecraft.registry.Registries: BLOCK, ITEM and ENTITY_TYPE; loading it fills Blocks and Items.
package net.minecraft;

public final class class_7923 {
    private class_7923() {}
    public static final class_7922<class_2248> field_41175 = new class_2348<>("minecraft:air", class_7924.field_41254);
    public static final class_7922<class_1792> field_41178 = new class_2348<>("minecraft:air", class_7924.field_41197);
    public static final class_7922<class_1299<?>> field_41177 = new class_2348<>("minecraft:pig", class_7924.field_41266);
    public static final class_2378<class_3414> field_41172 = new class_2370<>(class_7924.field_41225);

    static {
        // Touch Blocks, Items and EntityType so that every registry lookup sees them, whichever class loads first.
        class_2246.bootstrap();
        class_1802.bootstrap();
        java.util.Objects.hash(class_1299.field_6052);
    }
}
