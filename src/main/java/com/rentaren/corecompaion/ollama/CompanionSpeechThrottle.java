package com.rentaren.corecompaion.ollama;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/**
 * Per-player rate limit for lines the companion speaks on her own initiative. A refused line is
 * dropped by the caller, not queued.
 */
public final class CompanionSpeechThrottle {
    private static final long MIN_INTERVAL_MILLIS = 5000L;
    /** Earliest wall-clock millis at which each player may hear the next line. */
    private static final Map<UUID, Long> NEXT_LINE_AT = new ConcurrentHashMap<>();

    private CompanionSpeechThrottle() {
    }

    /** Checks without using up the slot. */
    public static boolean maySpeak(class_3222 player) {
        Long nextAt = NEXT_LINE_AT.get(player.method_5667());
        return nextAt == null || System.currentTimeMillis() >= nextAt;
    }

    /** Checks and, when allowed, uses up the slot in one atomic step. */
    public static boolean claim(class_3222 player) {
        long now = System.currentTimeMillis();
        boolean[] claimed = new boolean[1];
        NEXT_LINE_AT.compute(player.method_5667(), (id, nextAt) -> {
            if (nextAt != null && now < nextAt) {
                return nextAt;
            }
            claimed[0] = true;
            return now + MIN_INTERVAL_MILLIS;
        });
        return claimed[0];
    }

    public static void clearForPlayer(UUID playerId) {
        NEXT_LINE_AT.remove(playerId);
    }
}
