// Stand-in for net.minecraft.entity.EquipmentHolder.
package net.minecraft;

public interface class_9460 {
    class_1799 method_6118(class_1304 slot);
    void method_5673(class_1304 slot, class_1799 stack);
}
