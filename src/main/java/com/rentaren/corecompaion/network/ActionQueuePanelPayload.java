/*
 * Carries a companion's entity id, name, current job, one-line queue summary and last outcome to
 * the client's action queue panel.
 */
package com.rentaren.corecompaion.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: the companion's current job and action queue. */
public record ActionQueuePanelPayload(int companionId, String companionName, String currentJob, String queueLine, String lastOutcome) implements class_8710 {
    /**
     * The send helper in CoreCompaionNetworking passes this id to canSend, so clients without a
     * receiver are skipped.
     */
    public static final class_8710.class_9154<ActionQueuePanelPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "action_queue_panel"));

    @Override
    public class_8710.class_9154<ActionQueuePanelPayload> method_56479() {
        return ID;
    }
}
