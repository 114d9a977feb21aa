// Stand-in for net.minecraft.entity.ai.goal.GoalSelector: runs goals by priority (lower number first), one per control.
package net.minecraft;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class class_1355 {
    private final List<Entry> goals = new ArrayList<>();

    public void method_6277(int priority, class_1352 goal) { goals.add(new Entry(priority, goal)); goals.sort(Comparator.comparingInt(e -> e.priority)); }
    public void method_6280(class_1352 goal) {
        goals.removeIf(e -> { if (e.goal == goal && e.running) { e.running = false; goal.method_6270(); } return e.goal == goal; });
    }
    public void method_35113() { for (Entry e : new ArrayList<>(goals)) method_6280(e.goal); }
    public List<class_1352> running() { List<class_1352> out = new ArrayList<>(); for (Entry e : goals) if (e.running) out.add(e.goal); return out; }

    /** Stops goals that should not continue, starts goals whose controls are free or held by a lower priority, ticks the running ones. */
    public void tick() {
        for (Entry e : goals) if (e.running && !e.goal.method_6266()) { e.running = false; e.goal.method_6270(); }
        Map<class_1352.class_4134, Entry> held = new EnumMap<>(class_1352.class_4134.class);
        for (Entry e : goals) if (e.running) for (class_1352.class_4134 c : e.goal.method_6271()) held.put(c, e);
        for (Entry e : goals) {
            if (e.running) continue;
            boolean free = true;
            for (class_1352.class_4134 c : e.goal.method_6271()) {
                Entry other = held.get(c);
                if (other != null && (other.priority <= e.priority || !other.goal.method_6267())) { free = false; break; }
            }
            if (!free || !e.goal.method_6264()) continue;
            for (class_1352.class_4134 c : e.goal.method_6271()) {
                Entry other = held.get(c);
                if (other != null && other.running) { other.running = false; other.goal.method_6270(); }
                held.put(c, e);
            }
            e.running = true;
            e.goal.method_6269();
        }
        for (Entry e : new ArrayList<>(goals)) if (e.running) e.goal.method_6268();
    }

    private static final class Entry {
        final int priority;
        final class_1352 goal;
        boolean running;
        Entry(int priority, class_1352 goal) { this.priority = priority; this.goal = goal; }
    }
}
