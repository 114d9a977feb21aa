/*
 * Carries a companion's path overlay: the path positions, the blocks to break and to place, and
 * debug lines. sendPathSync sends it only to the companion's owner.
 */
package com.rentaren.corecompaion.network;

import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: a companion's path overlay; all lists empty clears it. */
public record CompanionPathSyncPayload(int companionId, List<class_2338> pathPositions, List<class_2338> toBreak, List<class_2338> toPlace,
        List<String> debugLines) implements class_8710 {
    public static final class_8710.class_9154<CompanionPathSyncPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "path_sync"));

    @Override
    public class_8710.class_9154<CompanionPathSyncPayload> method_56479() {
        // Returning ID lets the sender check canSend, so an owner whose client lacks the receiver
        // gets nothing.
        return ID;
    }
}
