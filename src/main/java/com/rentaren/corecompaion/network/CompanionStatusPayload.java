/*
 * Because this is a record, equals compares all five fields, and sendCompanionStatus relies on
 * that to resend the owner's status only when a field changed.
 */
package com.rentaren.corecompaion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: the owner's status line for a companion. */
public record CompanionStatusPayload(int companionId, String job, String queue, String lastOutcome, String recentEvent) implements class_8710 {
    public static final class_8710.class_9154<CompanionStatusPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "companion_status"));

    @Override
    public class_8710.class_9154<CompanionStatusPayload> method_56479() {
        return ID;
    }
}
