// Stand-in for net.minecraft.entity.player.PlayerEntity: inventory-backed hands and armor, abilities, messages, screens.
package net.minecraft;

import java.util.OptionalInt;

public abstract class class_1657 extends class_1309 {
    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    private final String name;
    public class_1703 field_7512;
    private class_2561 screenTitle;
    private int nextSyncId;

    protected class_1657(class_1937 world, String name) {
        super(class_1299.field_6097, world);
        this.name = name;
    }

    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }
    @Override public class_2561 method_5477() { return class_2561.method_43470(name); }
    public boolean method_7337() { return abilities.field_7477; }

    @Override public class_1799 method_6118(class_1304 slot) { return inventory.method_5438(inventory.slotOf(slot)); }
    @Override public void method_5673(class_1304 slot, class_1799 stack) { inventory.method_5447(inventory.slotOf(slot), stack); }

    /** Inserts the stack into the inventory; what does not fit stays in the stack, and false is returned. */
    public boolean method_7270(class_1799 stack) { return inventory.method_7394(stack); }

    public void method_7353(class_2561 message, boolean overlay) {}

    /** Opens the handler the factory creates; empty when it creates none. */
    public OptionalInt method_17355(class_3908 factory) {
        // Sync ids never wrap, and an open handler is replaced without being closed, unlike
        // Minecraft, which keeps ids within 1 to 100 and closes the old screen first.
        if (factory == null) return OptionalInt.empty();
        int syncId = ++nextSyncId;
        class_1703 handler = factory.createMenu(syncId, inventory, this);
        if (handler == null) return OptionalInt.empty();
        field_7512 = handler;
        screenTitle = factory.method_5476();
        return OptionalInt.of(syncId);
    }

    public class_2561 screenTitle() { return screenTitle; }

    /**
     * Leaves no handler open, where Minecraft falls back to the player's own inventory handler.
     */
    public void method_7346() {
        if (field_7512 != null) field_7512.method_7595(this);
        field_7512 = null;
    }

    /**
     * Skips Minecraft's keepInventory check.
     */
    @Override
    protected void method_16078(class_3218 world) { inventory.method_7388(); }

    /**
     * Blocks even the damage that Minecraft lets through invulnerability.
     */
    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        return !abilities.field_7480 && super.method_64397(world, source, amount);
    }
}
