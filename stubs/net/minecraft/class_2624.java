// Stand-in for net.minecraft.block.entity.LockableContainerBlockEntity: a block entity holding a fixed slot list.
package net.minecraft;

/**
 * method_5431 has an empty body here, while the matching Minecraft method marks the block entity
 * as changed so it gets saved; createMenu always returns null here instead of a screen handler.
 */
public abstract class class_2624 extends class_2586 implements class_1263, class_3908 {
    private final class_2371<class_1799> stacks;

    protected class_2624(class_2338 pos, class_2680 state, int size) {
        super(pos, state);
        stacks = class_2371.method_10213(size, class_1799.field_8037);
    }

    protected class_2371<class_1799> method_11282() { return stacks; }
    @Override public int method_5439() { return stacks.size(); }
    @Override public boolean method_5442() { return stacks.stream().allMatch(class_1799::method_7960); }
    @Override public class_1799 method_5438(int slot) { return slot >= 0 && slot < stacks.size() ? stacks.get(slot) : class_1799.field_8037; }
    @Override public class_1799 method_5434(int slot, int amount) { return class_1262.method_5430(stacks, slot, amount); }
    @Override public class_1799 method_5441(int slot) { return class_1262.method_5428(stacks, slot); }
    @Override public void method_5447(int slot, class_1799 stack) {
        if (slot < 0 || slot >= stacks.size()) return;
        stacks.set(slot, stack);
        if (stack.method_7947() > method_58350(stack)) stack.method_7939(method_58350(stack));
    }
    @Override public void method_5431() {}
    @Override public boolean method_5443(class_1657 player) { return player.method_5649(method_11016().method_10263() + 0.5, method_11016().method_10264() + 0.5, method_11016().method_10260() + 0.5) <= 64; }
    @Override public void method_5448() { for (int i = 0; i < stacks.size(); i++) stacks.set(i, class_1799.field_8037); }
    @Override public class_1703 createMenu(int syncId, class_1661 playerInventory, class_1657 player) { return null; }
}
