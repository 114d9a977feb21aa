package com.rentaren.corecompaion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: a companion started an emote; pairedPlayerId is -1 when no player takes part. */
public record EmoteSyncPayload(int companionId, String emoteId, int durationTicks, int pairedPlayerId) implements class_8710 {
    public static final class_8710.class_9154<EmoteSyncPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "emote_sync"));

    @Override
    public class_8710.class_9154<EmoteSyncPayload> method_56479() {
        return ID;
    }
}
