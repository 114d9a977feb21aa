// Stand-in for net.minecraft.screen.ScreenHandlerType: identifies a kind of screen handler.
package net.minecraft;

public class class_3917<T extends class_1703> {
    public class_3917() {}
}
