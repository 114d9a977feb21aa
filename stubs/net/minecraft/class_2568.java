// Stand-in for net.minecraft.text.HoverEvent (ShowText only).
package net.minecraft;

public sealed interface class_2568 permits class_2568.class_10613 {
    record class_10613(class_2561 value) implements class_2568 {}
}
