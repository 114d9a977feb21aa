package com.rentaren.corecompaion.entity;

import java.util.Locale;
import java.util.Optional;

/** Cat-ear and tail mood. Synced as its id and saved by its serialized name. */
public enum CompanionExpression {
    NEUTRAL,
    HAPPY,
    SAD,
    ALERT;

    public int id() {
        return ordinal();
    }

    /** Unknown ids fall back to NEUTRAL. */
    public static CompanionExpression byId(int id) {
        CompanionExpression[] values = values();
        return id >= 0 && id < values.length ? values[id] : NEUTRAL;
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Case-insensitive; empty for null or an unknown name. */
    public static Optional<CompanionExpression> parse(String name) {
        if (name == null) {
            return Optional.empty();
        }
        String wanted = name.trim().toLowerCase(Locale.ROOT);
        for (CompanionExpression expression : values()) {
            if (expression.serializedName().equals(wanted)) {
                return Optional.of(expression);
            }
        }
        return Optional.empty();
    }
}
