/*
 * Carries a companion name and ready-made lines for the job board panel. sendJobBoard sends it to
 * one player, but only if their client can receive it.
 */
package com.rentaren.corecompaion.network;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: the job board panel. */
public record JobBoardPayload(String companionName, List<String> lines) implements class_8710 {
    public static final class_8710.class_9154<JobBoardPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "job_board"));

    @Override
    public class_8710.class_9154<JobBoardPayload> method_56479() {
        return ID;
    }
}
