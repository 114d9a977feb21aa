// Stand-in for net.minecraft.block.entity.BlockEntity: data attached to a block position.
package net.minecraft;

public abstract class class_2586 {
    private final class_2338 pos;
    private final class_2680 state;
    private class_1937 world;

    protected class_2586(class_2338 pos, class_2680 state) { this.pos = pos; this.state = state; }

    /** The block entity a state carries in the stand-in world (chests, furnaces and smokers), or null. */
    public static class_2586 create(class_2338 pos, class_2680 state) {
        if (state.method_27852(class_2246.field_10034)) return new class_2595(pos, state);
        if (state.method_27852(class_2246.field_10181)) return new class_3866(pos, state);
        if (state.method_27852(class_2246.field_16334)) return new class_3723(pos, state);
        return null;
    }

    public class_2338 method_11016() { return pos; }
    public class_1937 method_10997() { return world; }
    public void method_31662(class_1937 world) { this.world = world; }
    public class_2680 method_11010() { return state; }
    public void method_5431() {}
    public boolean method_11015() { return world != null && world.method_8321(pos) != this; }
    /** Called once per world tick. */
    public void tick() {}
}
