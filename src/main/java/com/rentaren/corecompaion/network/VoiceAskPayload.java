package com.rentaren.corecompaion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Client to server: a transcribed voice question for the companion. */
public record VoiceAskPayload(String transcript) implements class_8710 {
    public static final class_8710.class_9154<VoiceAskPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "voice_ask"));

    @Override
    public class_8710.class_9154<VoiceAskPayload> method_56479() {
        return ID;
    }
}
