// Stand-in for net.minecraft.client.option.KeyBinding: counts presses; the host presses keys through press().
package net.minecraft;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class class_304 implements Comparable<class_304> {
    private static final List<class_304> ALL = new ArrayList<>();
    private final String translationKey, category;
    private final class_3675.class_307 type;
    private final int code;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey; this.type = type; this.code = code; this.category = category;
        synchronized (ALL) { ALL.add(this); }
    }

    /** True once per press not yet consumed. */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }
    public synchronized boolean method_1434() { return timesPressed > 0; }
    public String method_1431() { return translationKey; }
    public String method_1423() { return category; }
    public int getCode() { return code; }

    /** Host helper: one press of this key. */
    public synchronized void press() { timesPressed++; }
    /** Host helper: every binding made so far. */
    public static List<class_304> all() { synchronized (ALL) { return Collections.unmodifiableList(new ArrayList<>(ALL)); } }
    /** Host helper: the binding with this translation key, or null. */
    public static class_304 byKey(String translationKey) {
        for (class_304 k : all()) if (k.translationKey.equals(translationKey)) return k;
        return null;
    }

    @Override public int compareTo(class_304 o) {
        int c = category.compareTo(o.category);
        return c != 0 ? c : translationKey.compareTo(o.translationKey);
    }
    @Override public String toString() { return translationKey + " (" + type + " " + code + ")"; }
}
