// Stand-in for net.minecraft.world.ModifiableWorld.
package net.minecraft;

public interface class_1945 {
    boolean method_8652(class_2338 pos, class_2680 state, int flags);
    boolean method_8649(class_1297 entity);
    boolean method_8651(class_2338 pos, boolean drop, class_1297 breaker, int maxUpdateDepth);
    default boolean method_22352(class_2338 pos, boolean drop) { return method_8651(pos, drop, null, 512); }
    /**
     * Always leaves air and ignores move, whereas the game leaves the block's fluid in place.
     */
    default boolean method_8650(class_2338 pos, boolean move) { return method_8652(pos, class_2246.field_10124.method_9564(), 3); }
}
