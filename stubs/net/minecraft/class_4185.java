// Stand-in for net.minecraft.client.gui.widget.ButtonWidget (+ PressAction, Builder): a label and an action.
package net.minecraft;

public class class_4185 {
    private class_2561 message;
    private final class_4241 onPress;
    public boolean field_22763 = true, field_22764 = true;
    private int x, y, width, height;

    protected class_4185(int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        this.x = x; this.y = y; this.width = width; this.height = height; this.message = message; this.onPress = onPress;
    }

    public static class_7840 method_46430(class_2561 message, class_4241 onPress) { return new class_7840(message, onPress); }

    /**
     * Does nothing while inactive or hidden; the game's button runs its action on press
     * regardless, checking only on clicks.
     */
    public void method_25306() { if (field_22763 && field_22764) onPress.onPress(this); }
    public class_2561 method_25369() { return message; }
    public void method_25355(class_2561 message) { this.message = message; }
    public int method_46426() { return x; }
    public int method_46427() { return y; }
    public int method_25368() { return width; }
    public int method_25364() { return height; }
    @Override public String toString() { return "[" + message.getString() + (field_22763 ? "" : " (inactive)") + "]"; }

    public interface class_4241 { void onPress(class_4185 button); }

    public static class class_7840 {
        private final class_2561 message;
        private final class_4241 onPress;
        private int x, y, width = 150, height = 20;

        class_7840(class_2561 message, class_4241 onPress) { this.message = message; this.onPress = onPress; }
        public class_7840 method_46433(int x, int y) { this.x = x; this.y = y; return this; }
        public class_7840 method_46437(int width, int height) { this.width = width; this.height = height; return this; }
        public class_7840 method_46434(int x, int y, int width, int height) { return method_46433(x, y).method_46437(width, height); }
        public class_4185 method_46431() { return new class_4185(x, y, width, height, message, onPress); }
    }
}
