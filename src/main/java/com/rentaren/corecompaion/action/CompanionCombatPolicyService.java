package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.entity.CompanionEntity;

import net.minecraft.class_1309;
import net.minecraft.class_3222;

/**
 * The player's combat order for one companion: passive (never joins a fight on her own), defend
 * (guards the owner when the bond allows it, the default) or assist (also attacks whatever the
 * owner is fighting). Saved with the companion through CompanionInventoryIntentService.
 */
public final class CompanionCombatPolicyService {
    public enum Mode implements CompanionModeSetting.Choice {
        PASSIVE("passive", "she only fights when you order it"),
        DEFEND("defend", "she guards you from hostiles when your bond allows it"),
        ASSIST("assist", "she guards you and attacks whatever you are fighting");

        private final String id;
        private final String description;

        Mode(String id, String description) {
            this.id = id;
            this.description = description;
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

    private static final CompanionModeSetting<Mode> SETTING = new CompanionModeSetting<>("combat mode", Mode.DEFEND);

    private CompanionCombatPolicyService() {
    }

    public static Mode mode(CompanionEntity companion) {
        return SETTING.get(companion);
    }

    public static void setMode(CompanionEntity companion, Mode mode) {
        SETTING.set(companion, mode);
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
        return SETTING.command(companion, argument);
    }
}
