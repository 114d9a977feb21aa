// Stand-in for net.minecraft.registry.tag.StructureTags.
package net.minecraft;

public interface class_7045 {
    class_6862<class_3195> field_37045 = class_6862.method_40092(class_7924.field_41246, class_2960.method_60656("village"));
}
