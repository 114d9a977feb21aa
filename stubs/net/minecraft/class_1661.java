// Stand-in for net.minecraft.entity.player.PlayerInventory: 36 main slots (0-8 hotbar), then feet, legs, chest, head, offhand.
package net.minecraft;

public class class_1661 implements class_1263, class_1275 {
    public static final int MAIN_SIZE = 36;
    private static final class_1304[] EXTRA = { class_1304.field_6166, class_1304.field_6172, class_1304.field_6174, class_1304.field_6169, class_1304.field_6171 };
    public final class_1657 field_7546;
    private final class_2371<class_1799> main = class_2371.method_10213(MAIN_SIZE + EXTRA.length, class_1799.field_8037);
    private int selectedSlot;

    public class_1661(class_1657 player) { field_7546 = player; }

    public int getSelectedSlot() { return selectedSlot; }
    public void setSelectedSlot(int slot) { if (slot >= 0 && slot < 9) selectedSlot = slot; }
    public class_1799 method_7391() { return main.get(selectedSlot); }

    /** The slot index holding the given equipment slot's stack. */
    public int slotOf(class_1304 slot) {
        if (slot == class_1304.field_6173) return selectedSlot;
        for (int i = 0; i < EXTRA.length; i++) if (EXTRA[i] == slot) return MAIN_SIZE + i;
        return -1;
    }

    /** Puts the stack into the main slots; true when all of it fitted. */
    public boolean method_7394(class_1799 stack) {
        if (stack.method_7960()) return false;
        // Only the 36 main slots take the stack, so a matching offhand stack is never topped up as
        // it is in Minecraft.
        class_1263 mainOnly = new class_1263() {
            public int method_5439() { return MAIN_SIZE; }
            public boolean method_5442() { return false; }
            public class_1799 method_5438(int slot) { return main.get(slot); }
            public class_1799 method_5434(int slot, int amount) { return class_1262.method_5430(main, slot, amount); }
            public class_1799 method_5441(int slot) { return class_1262.method_5428(main, slot); }
            public void method_5447(int slot, class_1799 stack) { main.set(slot, stack); }
            public void method_5431() {}
            public boolean method_5443(class_1657 player) { return true; }
            public void method_5448() {}
        };
        class_1263.insert(mainOnly, stack);
        return stack.method_7960();
    }

    @Override public int method_5439() { return main.size(); }
    @Override public boolean method_5442() { return main.stream().allMatch(class_1799::method_7960); }
    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < main.size() ? main.get(slot) : class_1799.field_8037; }
    @Override public class_1799 method_5434(int slot, int amount) { return class_1262.method_5430(main, slot, amount); }
    @Override public class_1799 method_5441(int slot) { return class_1262.method_5428(main, slot); }
    @Override public void method_5447(int slot, class_1799 stack) { if (slot >= 0 && slot < main.size()) main.set(slot, stack); }
    /**
     * Does nothing, unlike Minecraft, which counts changes here.
     */
    @Override public void method_5431() {}
    @Override public boolean method_5443(class_1657 player) { return player == field_7546; }
    @Override public void method_5448() { for (int i = 0; i < main.size(); i++) main.set(i, class_1799.field_8037); }
    @Override public class_2561 method_5477() { return class_2561.method_43470("Inventory"); }

    /** Drops every stack at the player (death without keepInventory), each with the game's 40-tick pickup delay. */
    public void method_7388() {
        if (!(field_7546.method_37908() instanceof class_3218 world)) return;
        for (int i = 0; i < main.size(); i++) {
            if (!main.get(i).method_7960()) { field_7546.method_5775(world, main.get(i)).method_6982(40); main.set(i, class_1799.field_8037); }
        }
    }
}
