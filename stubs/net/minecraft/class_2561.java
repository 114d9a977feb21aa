// Stand-in for net.minecraft.text.Text: content + style + siblings; getString() is the plain text.
package net.minecraft;

import java.util.List;

public interface class_2561 {
    String getString();
    class_2583 method_10866();
    List<class_2561> method_10855();
    class_5250 method_27661();

    static class_5250 method_43470(String literal) { return new class_5250(literal, null, new Object[0]); }
    static class_5250 method_43473() { return method_43470(""); }
    static class_2561 method_30163(String literal) { return method_43470(literal == null ? "" : literal); }
    /** No language files here: a translatable text reads as its key, followed by any arguments. */
    static class_5250 method_43471(String key) { return new class_5250(null, key, new Object[0]); }
    static class_5250 method_43469(String key, Object... args) { return new class_5250(null, key, args); }
}
