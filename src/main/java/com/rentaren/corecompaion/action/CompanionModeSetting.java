/*
 * Stores one chosen enum constant per companion UUID and answers a fixed fallback when nothing is
 * stored. CompanionCombatPolicyService keeps one instance as a static field and delegates parse,
 * get, set and its command to it. Choice ids are the strings the command accepts and that saves
 * store.
 */
package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One per-companion choice among a mode enum (care mode, combat mode): the chosen mode by companion
 * UUID with a default, and the typed command that shows or sets it.
 */
final class CompanionModeSetting<M extends Enum<M> & CompanionModeSetting.Choice> {
    /**
     * command lower-cases its input before parse compares ids exactly, so an id containing
     * capitals could never be chosen through the command.
     */
    interface Choice {
        String id();

        String description();
    }

    private final String label;
    private final M fallback;
    private final Map<UUID, M> modes = new ConcurrentHashMap<>();

    CompanionModeSetting(String label, M fallback) {
        this.label = label;
        this.fallback = fallback;
    }

    /**
     * A linear scan by exact id. Unknown input, including null, returns null.
     */
    static <M extends Enum<M> & Choice> M parse(Class<M> type, String raw) {
        for (M mode : type.getEnumConstants()) {
            if (mode.id().equals(raw)) {
                return mode;
            }
        }
        return null;
    }

    M get(CompanionEntity companion) {
        return modes.getOrDefault(companion.method_5667(), fallback);
    }

    void set(CompanionEntity companion, M mode) {
        // A null mode stores the fallback instead, so get never returns null.
        modes.put(companion.method_5667(), mode == null ? fallback : mode);
    }

    /** Handles "<label> [status|<mode id>]"; the usage names every mode id in order. */
    CompanionActionService.Result command(CompanionEntity companion, String argument) {
        // A null or blank argument, like "status", reports the current mode.
        String raw = argument == null ? "" : argument.trim().toLowerCase(Locale.ROOT);
        String name = companion.method_5476().getString();
        if (raw.isEmpty() || raw.equals("status")) {
            M mode = get(companion);
            return CompanionActionService.Result.success(name + " " + label + ": " + mode.id() + " (" + mode.description() + ").");
        }
        M[] all = fallback.getDeclaringClass().getEnumConstants();
        M mode = parse(fallback.getDeclaringClass(), raw);
        if (mode == null) {
            StringBuilder use = new StringBuilder();
            for (int i = 0; i < all.length; i++) {
                // The first id has no separator, the last gets " or " and the others ", ". For
                // combat mode this gives "passive, defend or assist".
                use.append(i == 0 ? "" : i == all.length - 1 ? " or " : ", ").append(all[i].id());
            }
            return CompanionActionService.Result.failure("Unknown " + label + " `" + raw + "`. Use " + use + ".");
        }
        set(companion, mode);
        return CompanionActionService.Result.success(name + " " + label + " set to " + mode.id() + ": " + mode.description() + ".");
    }
}
