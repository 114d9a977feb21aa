// Stand-in for net.minecraft.client.gui.screen.Screen: a title and buttons; the host lists and clicks them (no drawing).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789, field_22790;
    private final List<class_4185> buttons = new ArrayList<>();

    protected class_437(class_2561 title) { this.field_22785 = title; }

    public class_2561 method_25440() { return field_22785; }
    /** Called when the screen opens (or is resized): add buttons here. */
    protected void method_25426() {}
    public final void method_25423(class_310 client, int width, int height) {
        field_22787 = client; field_22789 = width; field_22790 = height;
        buttons.clear();
        method_25426();
    }
    protected <T extends class_4185> T method_37063(T button) { buttons.add(button); return button; }
    protected void method_37067() { buttons.clear(); }
    public void method_25393() {}
    public void method_25432() {}
    public boolean method_25422() { return true; }
    public boolean method_25421() { return true; }
    public void method_25419() { if (field_22787 != null) field_22787.method_1507(null); }

    /** Host helper: the buttons now on the screen. */
    public List<class_4185> buttons() { return Collections.unmodifiableList(new ArrayList<>(buttons)); }
    /** Host helper: presses the first active button whose label is label (case-insensitive); false if none. */
    public boolean click(String label) {
        for (class_4185 b : buttons())
            if (b.field_22763 && b.field_22764 && b.method_25369().getString().equalsIgnoreCase(label)) { b.method_25306(); return true; }
        return false;
    }
    @Override public String toString() { return getClass().getSimpleName() + "[" + field_22785.getString() + "]"; }
}
