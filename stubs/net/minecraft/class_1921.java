// Stand-in for net.minecraft.client.render.RenderLayer: a named layer.
package net.minecraft;

public abstract class class_1921 {
    private static final class_1921 LINES = new class_1921("lines") {};
    private final String name;

    protected class_1921(String name) { this.name = name; }
    /**
     * Returns a bare named layer with none of the real lines layer's render state.
     */
    public static class_1921 method_23594() { return LINES; }
    @Override public String toString() { return "RenderLayer[" + name + "]"; }
}
