package com.rentaren.corecompaion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: a hand hold ended (reason is the HoldBreakReason ordinal). */
public record HandholdBreakPayload(int companionId, int reason) implements class_8710 {
    public static final class_8710.class_9154<HandholdBreakPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "handhold_break"));

    @Override
    public class_8710.class_9154<HandholdBreakPayload> method_56479() {
        return ID;
    }
}
