package com.rentaren.corecompaion.reaction;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * One companion's record of the player's attempts to escape her lead, in wall-clock millis, plus
 * the "compliance window": the time since the lead went on (or since the last attempt) that earns
 * praise once it has stayed clean long enough.
 */
public final class EscapeAttemptTracker {
    private static final long KEEP_MILLIS = 30L * 60L * 1000L;

    public enum Kind {
        /** The player got so far away that the lead snapped. */
        SNAP,
        /** The player pulled out of the lead's soft range. */
        YANK,
        /** The player took the lead off. */
        REMOVAL
    }

    private record Attempt(Kind kind, long atMillis) {
    }

    private final Deque<Attempt> attempts = new ArrayDeque<>();
    private long complianceWindowStart = -1L;

    public synchronized void recordAttempt(Kind kind, long nowMillis) {
        attempts.addLast(new Attempt(kind, nowMillis));
        while (!attempts.isEmpty() && attempts.peekFirst().atMillis() < nowMillis - KEEP_MILLIS) {
            attempts.pollFirst();
        }
        // An attempt restarts a running clean window.
        if (complianceWindowStart >= 0L) {
            complianceWindowStart = nowMillis;
        }
    }

    public synchronized int countWithinWindow(long nowMillis, long windowMillis) {
        int count = 0;
        for (Attempt attempt : attempts) {
            if (attempt.atMillis() >= nowMillis - windowMillis) {
                count++;
            }
        }
        return count;
    }

    public synchronized void beginComplianceWindow(long nowMillis) {
        complianceWindowStart = nowMillis;
    }

    public synchronized void clearComplianceWindow() {
        complianceWindowStart = -1L;
    }

    public synchronized boolean hasActiveComplianceWindow() {
        return complianceWindowStart >= 0L;
    }

    public synchronized long complianceWindowDurationMillis(long nowMillis) {
        return complianceWindowStart < 0L ? 0L : Math.max(0L, nowMillis - complianceWindowStart);
    }
}
