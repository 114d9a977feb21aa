package com.rentaren.corecompaion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: a line the companion says, for text-to-speech. */
public record SpeakPayload(String text) implements class_8710 {
    public static final class_8710.class_9154<SpeakPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "speak"));

    @Override
    public class_8710.class_9154<SpeakPayload> method_56479() {
        return ID;
    }
}
