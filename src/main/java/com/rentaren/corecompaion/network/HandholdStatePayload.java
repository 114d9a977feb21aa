package com.rentaren.corecompaion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: the hand-hold snapshot of a companion (phase is the HoldPhase ordinal). */
public record HandholdStatePayload(int companionId, int ownerId, int phase, boolean leftHanded, boolean recovering, float tension) implements class_8710 {
    public static final class_8710.class_9154<HandholdStatePayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "handhold_state"));

    @Override
    public class_8710.class_9154<HandholdStatePayload> method_56479() {
        return ID;
    }
}
