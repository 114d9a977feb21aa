// Stand-in for net.minecraft.entity.data.TrackedData: one synced value slot of an entity class.
package net.minecraft;

public final class class_2940<T> {
    private final int id;
    private final class_2941<T> handler;

    public class_2940(int id, class_2941<T> handler) { this.id = id; this.handler = handler; }
    public int method_12713() { return id; }
    public class_2941<T> method_12712() { return handler; }
    @Override public String toString() { return "TrackedData[" + id + "]"; }
}
