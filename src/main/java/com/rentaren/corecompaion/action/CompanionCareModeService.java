package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.entity.CompanionEntity;

/**
 * How the companion weighs her own safety against guarding the owner. The mode sets the health
 * share at which she falls back and whether she guards on her own. Saved with the companion
 * through CompanionInventoryIntentService.
 */
public final class CompanionCareModeService {
    public enum Mode implements CompanionModeSetting.Choice {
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

        @Override
        public String id() {
            return id;
        }

        @Override
        public String description() {
            return description;
        }

        static Mode parse(String raw) {
            return CompanionModeSetting.parse(Mode.class, raw);
        }
    }

    private static final CompanionModeSetting<Mode> SETTING = new CompanionModeSetting<>("care mode", Mode.BALANCED);

    private CompanionCareModeService() {
    }

    public static Mode mode(CompanionEntity companion) {
        return SETTING.get(companion);
    }

    public static void setMode(CompanionEntity companion, Mode mode) {
        SETTING.set(companion, mode);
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
        return SETTING.command(companion, argument);
    }
}
