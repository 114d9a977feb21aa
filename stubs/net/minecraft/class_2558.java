// Stand-in for net.minecraft.text.ClickEvent: the record kinds the code builds.
package net.minecraft;

import java.net.URI;

/**
 * Minecraft's ClickEvent also permits ChangePage and OpenFile kinds.
 */
public sealed interface class_2558 permits class_2558.class_10606, class_2558.class_10608, class_2558.class_10609, class_2558.class_10610 {
    record class_10606(String value) implements class_2558 {}
    record class_10608(URI uri) implements class_2558 {}
    record class_10609(String command) implements class_2558 {}
    record class_10610(String command) implements class_2558 {}
}
