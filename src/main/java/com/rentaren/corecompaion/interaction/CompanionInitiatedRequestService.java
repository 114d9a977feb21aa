package com.rentaren.corecompaion.interaction;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.ollama.CompanionLineGenerator;
import com.rentaren.corecompaion.ollama.CompanionSpeechThrottle;
import com.rentaren.corecompaion.ollama.CoreCompaionResponder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

/**
 * Lets companions ASK the player for intimacy on their own initiative.
 *
 * <p>Once a relationship reaches the {@link RelationshipLevel#FRIEND}
 * tier an idle, affectionate companion has a modest but recurring chance to
 * ask the player for closeness — holding hands, a hug, being carried, or
 * (bonded) a kiss. The ask is routed through the AI choice flow so the
 * companion phrases it in their own voice, and the reply lands as clickable
 * <b>Yes</b> / <b>No</b> buttons. Accepting runs the corresponding
 * interaction through {@link InteractionHandler}; refusing makes the
 * companion tease the player lightly, in character.</p>
 *
 * <p>Pending asks are keyed by the asking player so a click arrives at most
 * once per ask, and expire after {@link #ANSWER_WINDOW_TICKS} so a stale
 * Yes/No can't fire long after the fact. Cooldowns are per-player and
 * deliberately long.</p>
 */
public final class CompanionInitiatedRequestService {

    /** Per-player minimum gap between initiated asks. */
    private static final long REQUEST_COOLDOWN_MS = 180_000L;

    /** Chance an eligible affectionate companion actually asks on a given check. */
    private static final double REQUEST_CHANCE = 0.30;

    /** How long (game ticks) a Yes/No stays clickable — ~30 s. */
    private static final long ANSWER_WINDOW_TICKS = 600L;

    /** playerUuid → pending ask awaiting a Yes/No. */
    private static final Map<UUID, Pending> PENDING = new ConcurrentHashMap<>();

    /** playerUuid → earliest wall-clock time the next ask can fire. */
    private static final Map<UUID, Long> NEXT_REQUEST_AT = new ConcurrentHashMap<>();

    private CompanionInitiatedRequestService() {
    }

    /** What the companion is asking for, and the level it needs. */
    private enum Request {
        KISS("kiss", "a kiss", RelationshipLevel.BONDED),
        PICK_UP("shoulder_carry", "being picked up onto their shoulders and carried", RelationshipLevel.CLOSE),
        HUG("hug", "a hug", RelationshipLevel.CLOSE),
        HOLD_HANDS("hand_hold", "holding hands", RelationshipLevel.FRIEND);

        /**
         * Both the choice id offered to the line generator and the id passed to
         * InteractionHandler.runInitiatedAction.
         */
        private final String interactionId;
        private final String subject;
        private final RelationshipLevel minLevel;

        Request(String interactionId, String subject, RelationshipLevel minLevel) {
            this.interactionId = interactionId;
            this.subject = subject;
            this.minLevel = minLevel;
        }

        /**
         * KISS depends on its config flag. HOLD_HANDS also needs the config flag and the transient
         * hand-holding block to be off. PICK_UP and HUG are always enabled here.
         */
        private boolean enabled() {
            return switch (this) {
                case KISS -> CoreCompaionMod.config().kissingEnabled();
                case HOLD_HANDS -> CoreCompaionMod.config().handHoldingEnabled()
                        && !CompanionEntity.isHandHoldingDisabledForNow();
                default -> true;
            };
        }
    }

    /**
     * Stores the entity id rather than the entity. resolve looks the companion up again in the
     * player's world.
     */
    private record Pending(int companionId, Request request, long expiryTick) {
    }

    /**
     * Possibly have an idle, affectionate companion ask the player for
     * closeness.
     */
    public static void maybeRequest(class_3222 player, CompanionEntity companion, long wallClockMs) {
        // Null player or companion, or a companion not owned by this player, returns quietly with
        // no state change.
        if (player == null || companion == null || !companion.isOwnedBy(player.method_5667())) {
            return;
        }
        UUID playerUuid = player.method_5667();
        Pending existing = PENDING.get(playerUuid);
        if (existing != null) {
            // Expired asks are cleared lazily here, measured in game ticks. An unexpired ask
            // blocks any new one, so a player has at most one open Yes/No.
            if (companion.method_37908().method_8510() > existing.expiryTick()) {
                PENDING.remove(playerUuid);
            } else {
                return;
            }
        }
        if (!isAvailable(companion)) {
            return;
        }
        // Don't ask into a conversation already in flight.
        if (CoreCompaionResponder.isChatRequestInFlight(playerUuid)) {
            return;
        }
        Long nextAt = NEXT_REQUEST_AT.get(playerUuid);
        // The cooldown uses wall-clock milliseconds, not ticks. 180_000 ms means one ask per
        // player every 3 minutes at most.
        if (nextAt != null && nextAt > wallClockMs) {
            return;
        }
        // nextDouble is in [0, 1), so about 30% of checks go on. A failed roll happens before the
        // cooldown stamp and does not consume it.
        if (ThreadLocalRandom.current().nextDouble() >= REQUEST_CHANCE) {
            return;
        }

        RelationshipLevel level = InteractionHandler.relationshipLevelFor(companion, player);
        List<Request> eligible = new ArrayList<>();
        // Iterating values() keeps choices in declaration order: KISS, PICK_UP, HUG, HOLD_HANDS.
        // Each must be both enabled and reachable at the current level.
        for (Request request : Request.values()) {
            if (request.enabled() && level.isAtLeast(request.minLevel)) {
                eligible.add(request);
            }
        }
        // Returning here, before the stamp, means a player below every minLevel is not put on
        // cooldown.
        if (eligible.isEmpty()) {
            return;
        }

        // Stamp the cooldown up front so a speculative ask (which may not
        // resolve into a pending button, e.g. mismatched choice name) doesn't
        // get hammered.
        NEXT_REQUEST_AT.put(playerUuid, wallClockMs + REQUEST_COOLDOWN_MS);

        List<CompanionLineGenerator.Choice> choices = new ArrayList<>();
        for (Request request : eligible) {
            choices.add(new CompanionLineGenerator.Choice(request.interactionId, request.subject));
        }
        String situation = "You are feeling affectionate toward " + player.method_5477().getString()
                + " right now and want to ask them, of your own accord, for a little closeness. "
                + "They will choose Yes or No.";

        CompanionLineGenerator.generateChoice(player, companion, situation, choices, (chosenId, line) -> {
            // Availability is checked again inside the callback. A companion that is no longer
            // available is dropped without speaking, and the cooldown stays stamped.
            if (!isAvailable(companion)) {
                return;
            }
            Request chosen = null;
            // Only ids from the eligible list are accepted. Any other id drops the ask.
            for (Request request : eligible) {
                if (request.interactionId.equals(chosenId)) {
                    chosen = request;
                    break;
                }
            }
            if (chosen == null) {
                return;
            }
            // Throttle the ask like any other spoken line (cooldown already stamped).
            if (!CompanionSpeechThrottle.maySpeak(player)) {
                return;
            }
            // The pending entry is stored before the buttons are sent, so a click cannot arrive
            // first. 600 ticks is about 30 s at 20 ticks per second.
            PENDING.put(playerUuid, new Pending(companion.method_5628(), chosen,
                    companion.method_37908().method_8510() + ANSWER_WINDOW_TICKS));
            CompanionLineGenerator.speak(player, companion, line);
            // The buttons run the request yes/no commands, which reach accept and decline.
            player.method_7353(class_2561.method_43473()
                    .method_10852(answerButton("Yes", "/corecompaion request yes", class_124.field_1060))
                    .method_10852(class_2561.method_43470("   "))
                    .method_10852(answerButton("No", "/corecompaion request no", class_124.field_1061)), false);
        });
    }

    /**
     * Refuses while busy, staying, asleep, emoting or shoulder-carried. This is used both
     * before asking and when the answer comes back.
     */
    private static boolean isAvailable(CompanionEntity companion) {
        return !companion.isBusyWithAction()
                && !companion.isStaying()
                && !companion.method_6113()
                && !companion.isEmoting()
                && !companion.isShoulderCarried();
    }

    /** Player clicked Yes — run the asked-for interaction. */
    public static boolean accept(class_3222 player) {
        return resolve(player, true);
    }

    /** Player clicked No — the companion teases them lightly, in character. */
    public static boolean decline(class_3222 player) {
        return resolve(player, false);
    }

    private static boolean resolve(class_3222 player, boolean accepted) {
        if (player == null) {
            return false;
        }
        // Removing first makes each ask answerable once. The entry is consumed even if the checks
        // below then fail.
        Pending pending = PENDING.remove(player.method_5667());
        if (pending == null) {
            player.method_7353(class_2561.method_43470("There's nothing to answer right now.")
                    .method_27692(class_124.field_1080), false);
            return false;
        }
        // The companion must still resolve by id in the player's server world, be alive, and be
        // within the tick window. Otherwise the answer is discarded with no message.
        if (!(player.method_51469() instanceof class_3218 world)
                || !(world.method_8469(pending.companionId()) instanceof CompanionEntity companion)
                || !companion.method_5805()
                || companion.method_37908().method_8510() > pending.expiryTick()) {
            return false;
        }
        String playerName = player.method_5477().getString();
        if (accepted) {
            // Reports whatever runInitiatedAction returns. The happy reaction is spoken only when
            // it ran.
            boolean ran = InteractionHandler.runInitiatedAction(player, companion, pending.request().interactionId);
            if (ran) {
                CompanionLineGenerator.generateAndAnswer(player, companion,
                        "You asked " + playerName + " for " + pending.request().subject
                                + " and they said yes. React happily, in character.");
            }
            return ran;
        }
        // A decline always succeeds once a pending ask was found.
        CompanionLineGenerator.generateAndAnswer(player, companion,
                "You asked " + playerName + " for " + pending.request().subject
                        + " and they said no. React with playful disappointment — lightly teasing them "
                        + "(even calling them a meanie) is in character.");
        return true;
    }

    /**
     * Builds a bold, coloured "[label]" that runs the given command when clicked.
     */
    private static class_5250 answerButton(String label, String command, class_124 color) {
        return class_2561.method_43470("[" + label + "]").method_27694(style -> style
                .method_10977(color)
                .method_10982(true)
                .method_10958(new class_2558.class_10609(command)));
    }
}
