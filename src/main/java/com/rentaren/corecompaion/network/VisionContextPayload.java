package com.rentaren.corecompaion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Client to server: a one-line description of what the player's screen shows. */
public record VisionContextPayload(String summary) implements class_8710 {
    public static final class_8710.class_9154<VisionContextPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "vision_context"));

    @Override
    public class_8710.class_9154<VisionContextPayload> method_56479() {
        return ID;
    }
}
