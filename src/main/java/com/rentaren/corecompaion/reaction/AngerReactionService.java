/*
 * Turns a recorded lead-escape attempt into an expression change and, when enabled, a spoken
 * reaction. escapeAttemptRecorded reads how many attempts the companion's EscapeAttemptTracker
 * holds from the last ten minutes and picks one of three mood tiers from that count. The top tier
 * also starts the retaliation cooldown on the companion. compliancePraise is the reward path: a
 * happy expression and a line naming the clean minutes. In both methods only the spoken line
 * depends on the passive-reactions config; the expression always changes.
 */
package com.rentaren.corecompaion.reaction;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.entity.CompanionExpression;
import com.rentaren.corecompaion.ollama.CompanionLineGenerator;

import net.minecraft.class_3222;

/**
 * Her reaction to the player fighting the lead she put on them. Anger grows with the attempts in
 * the last ten minutes; from the third on she is upset enough to refuse affection for two minutes
 * (the retaliation lock, which AffectionConsentService checks). A long clean stretch earns praise.
 */
public final class AngerReactionService {
    /**
     * Ten minutes, 600,000 ms: attempts older than this no longer raise the mood tier.
     */
    private static final long ANGER_WINDOW_MILLIS = 10L * 60L * 1000L;
    /**
     * Two minutes, 120,000 ms, passed to startRetaliationCooldown as the lock length.
     */
    private static final long RETALIATION_MILLIS = 2L * 60L * 1000L;

    private AngerReactionService() {
    }

    public static void escapeAttemptRecorded(CompanionEntity companion, class_3222 player, EscapeAttemptTracker.Kind kind) {
        // Returns without any reaction on a null argument or when method_5805 is false.
        if (companion == null || player == null || !companion.method_5805()) {
            return;
        }
        long now = System.currentTimeMillis();
        // Counts tracker entries stamped at or after now minus ten minutes, so the tier follows
        // recent behaviour only.
        int count = companion.getEscapeAttempts().countWithinWindow(now, ANGER_WINDOW_MILLIS);
        // Exhaustive over the three kinds, so a new Kind must get a sentence here or this switch
        // no longer compiles.
        String what = switch (kind) {
            case SNAP -> "ran so far from you that the lead you put on them snapped";
            case YANK -> "pulled hard against the lead you put on them, trying to get away";
            case REMOVAL -> "took off the lead you put on them";
        };
        String mood;
        // Only starts a lock when none is running; a fourth attempt one minute after the third
        // falls to the irritated branch, and a fifth after the lock ends starts a new one.
        if (count >= 3 && !companion.isRetaliationOnCooldown(now)) {
            companion.startRetaliationCooldown(now, RETALIATION_MILLIS);
            companion.setCatExpression(CompanionExpression.ALERT);
            mood = "That is " + count + " times in ten minutes. You are genuinely angry now and tell them you won't be affectionate until you've cooled off.";
        } else if (count >= 2) {
            companion.setCatExpression(CompanionExpression.ALERT);
            mood = "They have done this before recently, so you are clearly irritated and say so.";
        } else {
            companion.setCatExpression(CompanionExpression.SAD);
            mood = "You are a little hurt and annoyed, and ask them to stay with you.";
        }
        // The expression is already set above, so disabling passive reactions mutes her without
        // hiding the mood.
        if (CoreCompaionMod.config().passiveReactionsEnabled()) {
            // The intent is phrased to her in second person: "they just <what>. <mood>".
            CompanionLineGenerator.speakIntent(player, companion, "they just " + what + ". " + mood);
        }
    }

    public static void compliancePraise(CompanionEntity companion, class_3222 player, long windowMillis) {
        if (companion == null || player == null || !companion.method_5805()) {
            return;
        }
        companion.setCatExpression(CompanionExpression.HAPPY);
        if (CoreCompaionMod.config().passiveReactionsEnabled()) {
            // Whole minutes rounded down, never below one: 30 s gives 1, 90 s gives 1, 330 s gives
            // 5.
            CompanionLineGenerator.speakIntent(player, companion, "they have stayed close on your lead for "
                    + Math.max(1L, windowMillis / 60_000L) + " minutes without trying to get away, and you are proud of them and praise them warmly");
        }
    }
}
