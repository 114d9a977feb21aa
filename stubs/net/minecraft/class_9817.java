// Stand-in for net.minecraft.entity.Leashable: an entity that can be tied to a holder.
package net.minecraft;

public interface class_9817 {
    boolean method_60953();
    void method_60964(class_1297 holder, boolean sendPacket);
    void method_65894();
    boolean method_71002(class_1657 player);
}
