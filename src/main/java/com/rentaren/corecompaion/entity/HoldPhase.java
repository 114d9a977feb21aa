package com.rentaren.corecompaion.entity;

/** Lifecycle of a hand hold: NONE, ATTACHING, HOLDING (and RECOVERING), BREAKING, back to NONE. Synced by ordinal. */
public enum HoldPhase {
    NONE,
    ATTACHING,
    HOLDING,
    RECOVERING,
    BREAKING;

    /** Unknown ids fall back to NONE. */
    public static HoldPhase byId(int id) {
        HoldPhase[] values = values();
        return id >= 0 && id < values.length ? values[id] : NONE;
    }
}
