package com.rentaren.corecompaion.entity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.class_1299;
import net.minecraft.class_1311;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** Registers the companion entity type and its default attributes. */
public final class ModEntities {
    /** Entity id, also the GeckoLib asset path (geo model and animations). */
    public static final class_2960 COMPANION_ASSET_ID = class_2960.method_60655("core_compaion", "companion");
    private static final class_5321<class_1299<?>> COMPANION_KEY = class_5321.method_29179(class_7924.field_41266, COMPANION_ASSET_ID);

    public static final class_1299<CompanionEntity> COMPANION = class_2378.method_39197(
            class_7923.field_41177,
            COMPANION_KEY,
            class_1299.class_1300.method_5903(CompanionEntity::new, class_1311.field_17715)
                    .method_17687(0.6F, 1.8F)
                    .method_5905(COMPANION_KEY));

    private ModEntities() {
    }

    /** Call once from mod init: registers the type, its attributes and the hand-hold attachments. */
    public static void register() {
        FabricDefaultAttributeRegistry.register(COMPANION, CompanionEntity.createAttributes());
        CompanionHandholdAttachments.register();
    }
}
