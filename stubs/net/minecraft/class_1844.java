// Stand-in for net.minecraft.component.type.PotionContentsComponent: the status effects a potion gives.
package net.minecraft;

import java.util.List;

public final class class_1844 {
    public static final class_1844 field_49274 = new class_1844(List.of());
    private final List<class_1293> effects;

    public class_1844(List<class_1293> effects) { this.effects = List.copyOf(effects); }

    public Iterable<class_1293> method_57397() { return effects; }
    public boolean method_57405() { return !effects.isEmpty(); }
    /** Gives each effect (a fresh copy) to the entity; durations scale by durationMultiplier. */
    public void method_62839(class_1309 entity, float durationMultiplier) {
        for (class_1293 e : effects)
            entity.method_6092(new class_1293(e.method_5579(), Math.round(e.method_5584() * durationMultiplier), e.method_5578()));
    }
    @Override public boolean equals(Object o) { return o instanceof class_1844 p && p.effects.equals(effects); }
    @Override public int hashCode() { return effects.hashCode(); }
    @Override public String toString() { return "PotionContents" + effects; }
}
