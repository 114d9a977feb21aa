// Stand-in for net.minecraft.screen.ScreenHandler: the server side of an open container screen (slots and properties).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public abstract class class_1703 {
    private final class_3917<?> type;
    public final int field_7763;
    public final List<class_1735> field_7761 = new ArrayList<>();
    private final List<class_3913> properties = new ArrayList<>();

    protected class_1703(class_3917<?> type, int syncId) { this.type = type; this.field_7763 = syncId; }

    public class_3917<?> method_17358() { return type; }
    protected class_1735 method_7621(class_1735 slot) { slot.field_7874 = field_7761.size(); field_7761.add(slot); return slot; }
    protected void method_17360(class_3913 delegate) { properties.add(delegate); }
    public List<class_3913> properties() { return properties; }
    public class_1735 method_7611(int index) { return field_7761.get(index); }

    /** Moves the stack into slots [start, end) (merging first, then empty slots); true if any of it moved. */
    protected boolean method_7616(class_1799 stack, int start, int end, boolean fromLast) {
        int before = stack.method_7947();
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int k = 0; k < end - start && !stack.method_7960(); k++) {
                class_1735 slot = field_7761.get(fromLast ? end - 1 - k : start + k);
                class_1799 have = slot.method_7677();
                if (pass == 0 && !have.method_7960() && class_1799.method_31577(have, stack)) {
                    int move = Math.min(stack.method_7947(), slot.field_7871.method_58350(have) - have.method_7947());
                    if (move > 0) { have.method_7933(move); stack.method_7934(move); slot.method_7668(); }
                } else if (pass == 1 && have.method_7960() && slot.method_7680(stack)) {
                    // The second pass fills as many empty slots as it needs, where Minecraft fills
                    // only the first empty slot and stops.
                    int move = Math.min(stack.method_7947(), slot.field_7871.method_58350(stack));
                    slot.method_7673(stack.method_7971(move));
                }
            }
        }
        return stack.method_7947() != before;
    }

    /**
     * Always gives empty, where Minecraft leaves quick move to each handler.
     */
    public class_1799 method_7601(class_1657 player, int slot) { return class_1799.field_8037; }
    public boolean method_7597(class_1657 player) { return true; }
    public boolean method_7604(class_1657 player, int id) { return false; }
    public void method_7595(class_1657 player) {}
}
