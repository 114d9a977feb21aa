package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How the companion weighs her own safety against guarding the owner. The mode sets the health
 * share at which she falls back and whether she guards on her own. Saved with the companion
 * through CompanionInventoryIntentService.
 */
public final class CompanionCareModeService {
    public enum Mode {
        PASSIVE("passive", "stays out of danger and falls back early", 0.15F, false),
        BALANCED("balanced", "looks after herself and guards when your bond allows it", 0.0F, false),
        GUARD("guard", "guards you and only falls back when badly hurt", -0.1F, true),
        RETREAT("retreat", "falls back as soon as she is hurt", 0.3F, false),
        FULL("full", "guards you and looks after herself closely", 0.1F, true);

        private final String id;
        private final String description;
        private final float retreatShift;
        private final boolean autoGuard;

        Mode(String id, String description, float retreatShift, boolean autoGuard) {
            this.id = id;
            this.description = description;
            this.retreatShift = retreatShift;
            this.autoGuard = autoGuard;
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

    private CompanionCareModeService() {
    }

    public static Mode mode(CompanionEntity companion) {
        return MODES.getOrDefault(companion.method_5667(), Mode.BALANCED);
    }

    public static void setMode(CompanionEntity companion, Mode mode) {
        MODES.put(companion.method_5667(), mode == null ? Mode.BALANCED : mode);
    }

    public static String hudLabel(CompanionEntity companion) {
        return mode(companion).id + " care";
    }

    /** The default ratio shifted by the mode, kept within 0.1..0.8. 0.3 in retreat mode gives 0.6. */
    public static float retreatHealthRatio(CompanionEntity companion, float defaultRatio) {
        return Math.max(0.1F, Math.min(0.8F, defaultRatio + mode(companion).retreatShift));
    }

    public static boolean shouldAutoGuard(CompanionEntity companion) {
        return mode(companion).autoGuard;
    }

    /** Handles "care_mode [status|passive|balanced|guard|retreat|full]". */
    public static CompanionActionService.Result command(CompanionEntity companion, String argument) {
        String raw = argument == null ? "" : argument.trim().toLowerCase(Locale.ROOT);
        String name = companion.method_5476().getString();
        if (raw.isEmpty() || raw.equals("status")) {
            Mode mode = mode(companion);
            return CompanionActionService.Result.success(name + " care mode: " + mode.id + " (" + mode.description + ").");
        }
        Mode mode = Mode.parse(raw);
        if (mode == null) {
            return CompanionActionService.Result.failure("Unknown care mode `" + raw + "`. Use passive, balanced, guard, retreat or full.");
        }
        setMode(companion, mode);
        return CompanionActionService.Result.success(name + " care mode set to " + mode.id + ": " + mode.description + ".");
    }
}
