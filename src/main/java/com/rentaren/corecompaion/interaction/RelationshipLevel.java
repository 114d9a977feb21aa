package com.rentaren.corecompaion.interaction;

/**
 * Relationship tiers in rising order. The ordinal is the tier, so comparisons and sorting use
 * declaration order.
 */
public enum RelationshipLevel {
    STRANGER,
    ACQUAINTANCE,
    FRIEND,
    CLOSE,
    DATING,
    BONDED;

    public boolean isAtLeast(RelationshipLevel other) {
        return other == null || ordinal() >= other.ordinal();
    }

    /** The tier above this one, or null at the top. */
    public RelationshipLevel next() {
        RelationshipLevel[] values = values();
        return ordinal() + 1 < values.length ? values[ordinal() + 1] : null;
    }
}
