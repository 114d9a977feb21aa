// Stand-in for net.minecraft.component.DataComponentTypes: the item components the code reads.
package net.minecraft;

/**
 * Five unregistered types with no codec, unlike the game.
 */
public final class class_9334 {
    private class_9334() {}
    public static final class_9331<class_1844> field_49651 = class_9331.of("potion_contents");
    public static final class_9331<class_4174> field_50075 = class_9331.of("food");
    public static final class_9331<class_10124> field_53964 = class_9331.of("consumable");
    public static final class_9331<Integer> field_50071 = class_9331.of("max_stack_size");
    public static final class_9331<class_2561> field_49631 = class_9331.of("custom_name");
}
