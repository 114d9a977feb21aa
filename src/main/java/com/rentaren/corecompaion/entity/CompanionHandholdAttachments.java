package com.rentaren.corecompaion.entity;

import com.mojang.serialization.Codec;
import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.class_2960;

/** Per-companion hand-hold preferences, saved with the entity as Fabric attachments. */
public final class CompanionHandholdAttachments {
    /** Owner of the last hand hold, as a UUID string; empty when none. */
    public static final AttachmentType<String> OWNER_UUID = persistent("handhold_owner_uuid", Codec.STRING, "");
    public static final AttachmentType<Boolean> LEFT_HAND_PREFERENCE = persistent("handhold_left_hand", Codec.BOOL, false);
    public static final AttachmentType<Boolean> BREAK_ON_WATER = persistent("handhold_break_on_water", Codec.BOOL, true);
    /** Resume the interrupted action after the player lets go. */
    public static final AttachmentType<Boolean> AUTO_RESUME = persistent("handhold_auto_resume", Codec.BOOL, true);
    public static final AttachmentType<Boolean> RECOVER_ON_TERRAIN = persistent("handhold_recover_on_terrain", Codec.BOOL, true);

    private CompanionHandholdAttachments() {
    }

    private static <A> AttachmentType<A> persistent(String path, Codec<A> codec, A defaultValue) {
        return AttachmentRegistry.create(class_2960.method_60655("core_compaion", path),
                builder -> builder.initializer(() -> defaultValue).persistent(codec));
    }

    /** Loads the class so the attachment types are registered during mod init. */
    public static void register() {
    }
}
