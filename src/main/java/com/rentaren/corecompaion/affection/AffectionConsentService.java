package com.rentaren.corecompaion.affection;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.interaction.InteractionDefinition;
import com.rentaren.corecompaion.interaction.InteractionHandler;
import com.rentaren.corecompaion.interaction.InteractionRegistry;
import com.rentaren.corecompaion.interaction.RelationshipLevel;

import java.util.function.Consumer;

import net.minecraft.class_3222;

/**
 * The companion's answer when the player asks for physical affection: no when the config toggle
 * is off, the relationship is below the tier the matching interaction needs, or her state rules
 * it out (asleep, badly hurt, starving, still upset about lead escapes); yes otherwise. The
 * decision is delivered exactly once, with the line she says.
 */
public final class AffectionConsentService {
    public enum AffectionKind {
        SHOULDER_CARRY("shoulder_carry", "being carried on your shoulders", RelationshipLevel.CLOSE),
        HAND_HOLDING("hand_hold", "holding hands", RelationshipLevel.DATING),
        HUG("hug", "a hug", RelationshipLevel.DATING),
        KISS("kiss", "a kiss", RelationshipLevel.DATING);

        private final String interactionId;
        private final String subject;
        private final RelationshipLevel fallbackLevel;

        AffectionKind(String interactionId, String subject, RelationshipLevel fallbackLevel) {
            this.interactionId = interactionId;
            this.subject = subject;
            this.fallbackLevel = fallbackLevel;
        }

        /** The tier of the matching interaction (packs may change it), or the default. */
        private RelationshipLevel requiredLevel() {
            return InteractionRegistry.get(interactionId).map(InteractionDefinition::minRelationship).orElse(fallbackLevel);
        }
    }

    public record Decision(boolean accepted, String message) {
        public Decision {
            message = message == null ? "" : message;
        }
    }

    private AffectionConsentService() {
    }

    public static void request(class_3222 player, CompanionEntity companion, AffectionKind kind, Consumer<Decision> callback) {
        String refusal = refusal(player, companion, kind);
        callback.accept(refusal != null ? new Decision(false, refusal) : new Decision(true, acceptLine(kind)));
    }

    /** A plain refusal line, or null when nothing rules the request out. */
    private static String refusal(class_3222 player, CompanionEntity companion, AffectionKind kind) {
        CoreCompaionConfig config = CoreCompaionMod.config();
        if (kind == AffectionKind.KISS && !config.kissingEnabled()) {
            return "Kissing is turned off for me.";
        }
        if (kind == AffectionKind.HAND_HOLDING && !config.handHoldingEnabled()) {
            return "Hand holding is turned off for me.";
        }
        if (!InteractionHandler.relationshipLevelFor(companion, player).isAtLeast(kind.requiredLevel())) {
            return "I like you, but I'm not ready for " + kind.subject + " yet.";
        }
        if (companion.method_6113()) {
            return "Mm... let me sleep.";
        }
        if (companion.isRetaliationOnCooldown(System.currentTimeMillis())) {
            return "Not after the way you fought that lead. Give me a minute.";
        }
        if (companion.method_6032() < companion.method_6063() * 0.25F) {
            return "I'm hurt right now. Not now, please.";
        }
        if (companion.getCompanionHunger() <= 3) {
            return "I'm too hungry to think about that. Food first?";
        }
        return null;
    }

    private static String acceptLine(AffectionKind kind) {
        return switch (kind) {
            case SHOULDER_CARRY -> "Okay, up I go. Don't drop me!";
            case HAND_HOLDING -> "Sure. Here, take my hand.";
            case HUG -> "Come here, then.";
            case KISS -> "...Okay.";
        };
    }
}
