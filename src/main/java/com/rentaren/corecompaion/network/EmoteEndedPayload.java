/*
 * Tells clients, by entity id, that a companion's emote ended early. sendCompanionEmoteEnded sends
 * it to every player tracking that companion.
 */
package com.rentaren.corecompaion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: the companion's emote ended early. */
public record EmoteEndedPayload(int companionId) implements class_8710 {
    public static final class_8710.class_9154<EmoteEndedPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "emote_ended"));

    @Override
    public class_8710.class_9154<EmoteEndedPayload> method_56479() {
        return ID;
    }
}
