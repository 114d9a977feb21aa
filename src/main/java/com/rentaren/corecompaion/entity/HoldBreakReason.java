package com.rentaren.corecompaion.entity;

/** Why a hand hold ended. Synced by ordinal. */
public enum HoldBreakReason {
    USER,
    AI_OVERRIDE,
    INVALID_OWNER,
    DEATH,
    PORTAL,
    VEHICLE,
    WATER,
    CHUNK_UNSAFE,
    TOO_FAR;

    /** Unknown ids fall back to USER. */
    public static HoldBreakReason byId(int id) {
        HoldBreakReason[] values = values();
        return id >= 0 && id < values.length ? values[id] : USER;
    }
}
