package com.rentaren.corecompaion.network;

import com.rentaren.corecompaion.interaction.InteractionDefinition;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/**
 * Server to client: opens the interaction menu on a companion. disabled and disabledReasons are
 * parallel lists (entries on cooldown and their remaining time).
 */
public record OpenInteractionMenuPayload(int companionId, String companionName, List<MenuInteraction> available,
        List<MenuInteraction> disabled, List<String> disabledReasons) implements class_8710 {
    public static final class_8710.class_9154<OpenInteractionMenuPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "open_interaction_menu"));

    @Override
    public class_8710.class_9154<OpenInteractionMenuPayload> method_56479() {
        return ID;
    }

    /** What the client needs of an interaction to show it: its id, label and group. */
    public record MenuInteraction(String id, String displayName, String category) {
        public static MenuInteraction from(InteractionDefinition def) {
            return new MenuInteraction(def.id(), def.displayName(), def.category());
        }
    }
}
