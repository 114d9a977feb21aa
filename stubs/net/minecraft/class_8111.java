// Stand-in for net.minecraft.entity.damage.DamageTypes: registry keys of the damage types used.
package net.minecraft;

public interface class_8111 {
    class_5321<class_8110> field_42342 = of("drown");
    class_5321<class_8110> field_42347 = of("out_of_world");
    class_5321<class_8110> field_44869 = of("generic_kill");

    private static class_5321<class_8110> of(String id) { return class_5321.method_29179(class_7924.field_42534, class_2960.method_60656(id)); }
}
