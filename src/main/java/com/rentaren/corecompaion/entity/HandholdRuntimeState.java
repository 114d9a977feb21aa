package com.rentaren.corecompaion.entity;

/** Snapshot of the synced hand-hold values; reads the same on client and server. */
public record HandholdRuntimeState(
        HoldPhase phase,
        HoldBreakReason breakReason,
        float tension,
        boolean leftHanded,
        boolean recovering,
        float contactError,
        float strideSpeed,
        float correctionStrength,
        boolean sprinting,
        int contactMode,
        float smoothedTension
) {
    /** True while the hands are joined or being joined (ATTACHING, HOLDING, RECOVERING). */
    public boolean active() {
        return phase == HoldPhase.ATTACHING || phase == HoldPhase.HOLDING || phase == HoldPhase.RECOVERING;
    }
}
