package com.rentaren.corecompaion.interaction;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-player, per-interaction cooldown tracking.  Stored in memory only.
 */
public final class InteractionCooldowns {

    /**
     * Player UUID maps to an inner map from interaction id to the tick at which it becomes ready
     * again.
     */
    private static final Map<UUID, Map<String, Long>> COOLDOWNS = new ConcurrentHashMap<>();

    private InteractionCooldowns() {
    }

    /**
     * Returns true if the given interaction is ready for the player, given
     * the current game tick.  Does not mutate state.
     */
    public static boolean isReady(UUID playerUuid, String interactionId, long currentTick) {
        Map<String, Long> perPlayer = COOLDOWNS.get(playerUuid);
        if (perPlayer == null) {
            return true;
        }
        Long expires = perPlayer.get(interactionId);
        // Ready exactly at the expiry tick. An expiry of 1100 is ready at tick 1100.
        return expires == null || currentTick >= expires;
    }

    /**
     * Marks the interaction as used for the given player, applying the
     * given cooldown length in ticks.  Returns true if the cooldown was
     * available and has been consumed, false if the interaction was still
     * on cooldown.
     */
    public static boolean consume(UUID playerUuid, String interactionId, long currentTick, int cooldownTicks) {
        // An interaction still on cooldown is not extended. The call just reports false.
        if (!isReady(playerUuid, interactionId, currentTick)) {
            return false;
        }
        // A cooldown of zero or less records nothing, so the interaction stays ready and consume
        // keeps returning true.
        if (cooldownTicks > 0) {
            // Expiry is currentTick + cooldownTicks. At tick 1000 with 100 ticks, it is ready
            // again at 1100.
            COOLDOWNS
                    .computeIfAbsent(playerUuid, ignored -> new ConcurrentHashMap<>())
                    .put(interactionId, currentTick + cooldownTicks);
        }
        return true;
    }

    /**
     * Returns how many ticks remain on the cooldown for the given
     * interaction, or 0 if it is ready.
     */
    public static long remainingTicks(UUID playerUuid, String interactionId, long currentTick) {
        Map<String, Long> perPlayer = COOLDOWNS.get(playerUuid);
        if (perPlayer == null) {
            return 0L;
        }
        Long expires = perPlayer.get(interactionId);
        if (expires == null) {
            return 0L;
        }
        // Past expiries clamp to 0. Entries are not removed on expiry, only by clearForPlayer.
        return Math.max(0L, expires - currentTick);
    }

    /** Clears all cooldowns for the given player. */
    public static void clearForPlayer(UUID playerUuid) {
        COOLDOWNS.remove(playerUuid);
    }
}
