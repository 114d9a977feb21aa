package com.rentaren.corecompaion.action;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hostiles the companion could not path to. Guarding skips them for a while, so she does not
 * keep running at a creeper on the far side of a ravine. Stored in memory only.
 */
public final class UnreachableThreatTracker {
    private static final long FORGET_AFTER_MILLIS = 30_000L;
    private static final Map<UUID, Long> UNREACHABLE_UNTIL = new ConcurrentHashMap<>();

    private UnreachableThreatTracker() {
    }

    public static boolean isUnreachable(UUID mobUuid) {
        if (mobUuid == null) {
            return false;
        }
        Long until = UNREACHABLE_UNTIL.get(mobUuid);
        if (until == null) {
            return false;
        }
        if (System.currentTimeMillis() >= until) {
            UNREACHABLE_UNTIL.remove(mobUuid);
            return false;
        }
        return true;
    }

    public static void markUnreachable(UUID mobUuid) {
        if (mobUuid != null) {
            UNREACHABLE_UNTIL.put(mobUuid, System.currentTimeMillis() + FORGET_AFTER_MILLIS);
        }
    }
}
