// Stand-in for net.minecraft.sound.SoundEvents: the sounds the code plays.
package net.minecraft;

/**
 * Registers only the eat sound, at class load.
 */
public final class class_3417 {
    private class_3417() {}
    public static final class_6880.class_6883<class_3414> field_20614 = register("entity.generic.eat");

    private static class_6880.class_6883<class_3414> register(String id) {
        class_3414 sound = class_2378.method_10230(class_7923.field_41172, class_2960.method_60656(id), class_3414.method_47908(class_2960.method_60656(id)));
        return class_7923.field_41172.method_47983(sound);
    }
}
