package com.rentaren.corecompaion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Client to server: the entry the player picked in the interaction menu or a panel. */
public record InteractionChoicePayload(int companionId, String interactionId) implements class_8710 {
    public static final class_8710.class_9154<InteractionChoicePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "interaction_choice"));

    @Override
    public class_8710.class_9154<InteractionChoicePayload> method_56479() {
        return ID;
    }
}
