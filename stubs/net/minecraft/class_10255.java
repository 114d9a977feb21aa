// Stand-in for net.minecraft.entity.vehicle.AbstractBoatEntity: a rideable, leashable vehicle.
package net.minecraft;

public abstract class class_10255 extends class_1297 implements class_9817 {
    private class_1297 leashHolder;

    protected class_10255(class_1299<? extends class_10255> type, class_1937 world) { super(type, world); }

    @Override public void method_5773() { super.method_5773(); tickPhysics(0.04, 0.9); }
    @Override public boolean method_30948(class_1297 other) { return true; }
    @Override public boolean method_60953() { return leashHolder != null; }
    /**
     * sendPacket is ignored here; the real method also sends an attach packet to nearby players
     * when it is true.
     */
    @Override public void method_60964(class_1297 holder, boolean sendPacket) { leashHolder = holder; }
    @Override public void method_65894() { leashHolder = null; }
    @Override public boolean method_71002(class_1657 player) { return leashHolder == null; }
}
