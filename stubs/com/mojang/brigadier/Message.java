// Stand-in for Brigadier's com.mojang.brigadier.Message (a text with a plain string form).
package com.mojang.brigadier;

public interface Message {
    String getString();
}
