// Stand-in for net.minecraft.inventory.Inventory, with its default methods.
package net.minecraft;

public interface class_1263 extends class_3829 {
    int method_5439();
    boolean method_5442();
    class_1799 method_5438(int slot);
    class_1799 method_5434(int slot, int amount);
    class_1799 method_5441(int slot);
    void method_5447(int slot, class_1799 stack);
    void method_5431();
    boolean method_5443(class_1657 player);

    default int method_5444() { return 99; }
    default int method_58350(class_1799 stack) { return Math.min(method_5444(), stack.method_7914()); }
    default void method_5435(class_1657 player) {}
    default void method_5432(class_1657 player) {}
    default boolean method_5437(int slot, class_1799 stack) { return true; }
    default int method_18861(class_1792 item) {
        int n = 0;
        for (int i = 0; i < method_5439(); i++) if (method_5438(i).method_7909() == item) n += method_5438(i).method_7947();
        return n;
    }

    /** Merges the stack into matching then empty slots; what did not fit stays in the stack. */
    static void insert(class_1263 inv, class_1799 stack) {
        // Vanilla Inventory has no static insert. Example: 70 items meeting a matching slot
        // holding 60 with a 64 maximum: pass 0 moves 4, then pass 1 puts 64, then 2, into empty
        // slots.
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int i = 0; i < inv.method_5439() && !stack.method_7960(); i++) {
                class_1799 have = inv.method_5438(i);
                if (pass == 0 && !have.method_7960() && class_1799.method_31577(have, stack)) {
                    int move = Math.min(stack.method_7947(), inv.method_58350(have) - have.method_7947());
                    if (move > 0) { have.method_7933(move); stack.method_7934(move); }
                } else if (pass == 1 && have.method_7960()) {
                    int move = Math.min(stack.method_7947(), inv.method_58350(stack));
                    inv.method_5447(i, stack.method_46651(move));
                    stack.method_7934(move);
                }
            }
        }
        inv.method_5431();
    }
}
