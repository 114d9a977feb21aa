// Stand-in for net.minecraft.entity.effect.StatusEffectInstance: an effect with duration and amplifier.
package net.minecraft;

public class class_1293 implements Comparable<class_1293> {
    private final class_6880<class_1291> type;
    private int duration;
    private final int amplifier;

    public class_1293(class_6880<class_1291> type, int duration, int amplifier) { this.type = type; this.duration = duration; this.amplifier = amplifier; }
    public class_1293(class_6880<class_1291> type, int duration) { this(type, duration, 0); }

    public class_6880<class_1291> method_5579() { return type; }
    public int method_5584() { return duration; }
    public int method_5578() { return amplifier; }
    /** Counts one tick down; false once it has run out. */
    boolean tick() { return duration == -1 || --duration > 0; }

    /**
     * Orders by duration alone, longest first; Minecraft's ordering also weighs other fields such
     * as ambient.
     */
    @Override public int compareTo(class_1293 o) { return Integer.compare(o.duration, duration); }
    @Override public String toString() { return type.comp_349().method_5560().getString() + " x" + (amplifier + 1) + ", " + duration; }
}
