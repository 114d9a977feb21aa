package com.rentaren.corecompaion.client.render;

import com.rentaren.corecompaion.entity.HoldPhase;
import com.rentaren.corecompaion.network.HandholdStatePayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;

/**
 * The client's hand-hold snapshot per companion id: written each frame by CompanionGeoModel and
 * by the server's hold-state messages, dropped when the hold breaks.
 */
public final class HandHoldingClientState {
    private static final Map<Integer, State> STATES = new ConcurrentHashMap<>();

    private record State(int ownerId, boolean active, boolean leftHanded, int phase, boolean recovering, float tension, float armLean) {
    }

    private HandHoldingClientState() {
    }

    public static void update(int companionId, int ownerId, boolean active, boolean leftHanded, int phaseOrdinal,
                              boolean recovering, float tension, float armLean) {
        STATES.put(companionId, new State(ownerId, active, leftHanded, phaseOrdinal, recovering, tension, armLean));
    }

    /** A server snapshot keeps the arm lean the model last computed. */
    public static void apply(HandholdStatePayload payload) {
        HoldPhase phase = HoldPhase.byId(payload.phase());
        boolean active = payload.ownerId() >= 0
                && (phase == HoldPhase.ATTACHING || phase == HoldPhase.HOLDING || phase == HoldPhase.RECOVERING);
        State previous = STATES.get(payload.companionId());
        update(payload.companionId(), payload.ownerId(), active, payload.leftHanded(), payload.phase(),
                payload.recovering(), payload.tension(), previous == null ? 0.0F : previous.armLean());
    }

    public static void clear(int companionId) {
        STATES.remove(companionId);
    }

    public static void clearAll() {
        STATES.clear();
    }

    /**
     * Where the owner's holding hand is, in the companion's frame: x to its right, y up from its
     * feet (within its height), z forward. Null when no active hold or either entity is missing.
     */
    public static class_243 ownerLocalRenderTarget(int companionId, float companionHeight, float partialTick) {
        State state = STATES.get(companionId);
        class_310 client = class_310.method_1551();
        if (state == null || !state.active() || client.field_1687 == null) {
            return null;
        }
        class_1297 companion = client.field_1687.method_8469(companionId);
        if (companion == null || !(client.field_1687.method_8469(state.ownerId()) instanceof class_1657 owner)) {
            return null;
        }
        // The player holds with the hand named by leftHanded; the companion takes it with the other.
        class_243 offset = HandHoldingAlignment.samplePlayerHand(owner, state.leftHanded(), partialTick)
                .method_1020(companion.method_19538());
        double yaw = Math.toRadians(companion.method_43078());
        double right = offset.field_1352 * -Math.cos(yaw) + offset.field_1350 * -Math.sin(yaw);
        double forward = offset.field_1352 * -Math.sin(yaw) + offset.field_1350 * Math.cos(yaw);
        return new class_243(right, class_3532.method_15350(offset.field_1351, 0.0D, companionHeight), forward);
    }
}
