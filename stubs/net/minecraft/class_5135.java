// Stand-in for net.minecraft.entity.attribute.DefaultAttributeRegistry: the attributes Fabric registered for a type,
// else the vanilla mob defaults.
package net.minecraft;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;

public class class_5135 {
    public static class_5132 method_26873(class_1299<? extends class_1309> type) {
        class_5132.class_5133 builder = FabricDefaultAttributeRegistry.get(type);
        if (builder == null && type == class_1299.field_6115) builder = class_1472.createSheepAttributes();
        if (builder == null && type == class_1299.field_6097) builder = class_1308.method_26828().method_26868(class_5134.field_23719, 0.1).method_26868(class_5134.field_23721, 1.0);
        // Unregistered types get mob defaults here; the game's registry returns null.
        return (builder != null ? builder : class_1308.method_26828()).method_26866();
    }
}
