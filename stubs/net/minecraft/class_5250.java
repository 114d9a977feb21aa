// Stand-in for net.minecraft.text.MutableText.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final String literal, key;
    private final Object[] args;
    private final List<class_2561> siblings = new ArrayList<>();
    private class_2583 style = class_2583.field_24360;

    class_5250(String literal, String key, Object[] args) { this.literal = literal; this.key = key; this.args = args; }

    public String method_10851() {
        if (literal != null) return literal;
        // Translatable text shows its key and space-separated arguments, not a translation as in
        // the game.
        if (args.length == 0) return key;
        StringBuilder sb = new StringBuilder(key);
        for (Object a : args) sb.append(' ').append(a instanceof class_2561 t ? t.getString() : String.valueOf(a));
        return sb.toString();
    }

    @Override public String getString() {
        StringBuilder sb = new StringBuilder(method_10851());
        for (class_2561 s : siblings) sb.append(s.getString());
        return sb.toString();
    }
    @Override public class_2583 method_10866() { return style; }
    @Override public List<class_2561> method_10855() { return siblings; }
    @Override public class_5250 method_27661() {
        class_5250 copy = new class_5250(literal, key, args);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    public class_5250 method_10852(class_2561 t) { siblings.add(t); return this; }
    public class_5250 method_27693(String s) { return method_10852(class_2561.method_43470(s)); }
    public class_5250 method_10862(class_2583 s) { style = s; return this; }
    public class_5250 method_27694(UnaryOperator<class_2583> f) { style = f.apply(style); return this; }
    public class_5250 method_27692(class_124 f) { style = style.method_27706(f); return this; }
    public class_5250 method_27695(class_124... fs) { for (class_124 f : fs) method_27692(f); return this; }

    @Override public String toString() { return getString(); }
}
