// Stand-in for net.minecraft.entity.ai.pathing.AmphibiousSwimNavigation: walks, and swims up in water when allowed.
package net.minecraft;

public class class_5766 extends class_1409 {
    public class_5766(class_1308 mob, class_1937 world) { super(mob, world); }
}
