package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

/**
 * The player's combat order for one companion: passive (never joins a fight on her own), defend
 * (guards the owner when the bond allows it, the default) or assist (also attacks whatever the
 * owner is fighting). Saved with the companion through CompanionInventoryIntentService.
 */
public final class CompanionCombatPolicyService {
    public enum Mode {
        PASSIVE("passive", "she only fights when you order it"),
        DEFEND("defend", "she guards you from hostiles when your bond allows it"),
        ASSIST("assist", "she guards you and attacks whatever you are fighting");

        private final String id;
        private final String description;

        Mode(String id, String description) {
            this.id = id;
            this.description = description;
        }

        public String id() {
            return id;
        }

        static Mode parse(String raw) {
            for (Mode mode : values()) {
                if (mode.id.equals(raw)) {
                    return mode;
                }
            }
            return null;
        }
    }

    private static final Map<UUID, Mode> MODES = new ConcurrentHashMap<>();

    private CompanionCombatPolicyService() {
    }

    public static Mode mode(CompanionEntity companion) {
        return MODES.getOrDefault(companion.method_5667(), Mode.DEFEND);
    }

    public static void setMode(CompanionEntity companion, Mode mode) {
        MODES.put(companion.method_5667(), mode == null ? Mode.DEFEND : mode);
    }

    public static boolean allowsAutoDefend(CompanionEntity companion) {
        return mode(companion) != Mode.PASSIVE;
    }

    /**
     * In assist mode, the living target the owner is attacking, if it is close to the companion.
     */
    public static class_1309 assistTarget(CompanionEntity companion) {
        if (mode(companion) != Mode.ASSIST) {
            return null;
        }
        class_3222 owner = companion.getOwner();
        if (owner == null || owner.method_51469() != companion.method_37908()) {
            return null;
        }
        class_1309 target = owner.method_6052();
        if (target == null || target instanceof CompanionEntity || target instanceof net.minecraft.class_1657 || !target.method_5805() || companion.method_5858(target) > 24.0 * 24.0) {
            return null;
        }
        return target;
    }

    /** Handles "combat_mode [status|passive|defend|assist]". */
    public static CompanionActionService.Result command(CompanionEntity companion, String argument) {
        String raw = argument == null ? "" : argument.trim().toLowerCase(Locale.ROOT);
        String name = companion.method_5476().getString();
        if (raw.isEmpty() || raw.equals("status")) {
            Mode mode = mode(companion);
            return CompanionActionService.Result.success(name + " combat mode: " + mode.id + " (" + mode.description + ").");
        }
        Mode mode = Mode.parse(raw);
        if (mode == null) {
            return CompanionActionService.Result.failure("Unknown combat mode `" + raw + "`. Use passive, defend or assist.");
        }
        setMode(companion, mode);
        return CompanionActionService.Result.success(name + " combat mode set to " + mode.id + ": " + mode.description + ".");
    }
}
