/*
 * Pins a player beside the companion while a paired emote plays and releases them when it ends.
 * startIfPaired stores one Lock per player UUID in a shared concurrent map, so each player holds
 * at most one lock, and it first drops any lock already tied to the same companion. tick must run
 * every server tick: it counts each lock down, drops it when time runs out, the companion's emote
 * changes, or either side dies or is in a different world, and otherwise pulls the player back
 * toward the saved anchor. stopForPlayer and the public stopForCompanion release locks early and
 * also stop the companion's emote if it is still the locked one.
 */
package com.rentaren.corecompaion.interaction;

import com.rentaren.corecompaion.emote.EmoteDefinition;
import com.rentaren.corecompaion.emote.EmoteRegistry;
import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Holds a player in place while a paired emote (high five, lean, hug, kiss) plays with the
 * companion. The lock ends when the emote's time runs out, either side leaves, the player breaks
 * away, or the emote is stopped; ending it early also ends the companion's emote.
 */
public final class PairedEmoteLock {
    /**
     * Drift within this many blocks of the anchor is tolerated. It is compared squared, so 0.35
     * becomes 0.1225.
     */
    private static final double HOLD_SLACK = 0.35D;
    /**
     * Squared break-away radius: a player more than 4 blocks (16 squared) from the anchor ends the
     * emote for both sides instead of being pulled back.
     */
    private static final double BREAK_DISTANCE_SQUARED = 4.0D * 4.0D;
    /**
     * Keyed by player UUID. tick and stopForCompanion remove entries through iterators, and
     * stopForPlayer removes them by key.
     */
    private static final Map<UUID, Lock> LOCKS = new ConcurrentHashMap<>();

    /**
     * One player's hold: the companion and emote it belongs to, the position to hold them at, and
     * the ticks left, which tick decrements in place.
     */
    private static final class Lock {
        final CompanionEntity companion;
        final String emoteId;
        final class_243 anchor;
        int remainingTicks;

        Lock(CompanionEntity companion, String emoteId, class_243 anchor, int remainingTicks) {
            this.companion = companion;
            this.emoteId = emoteId;
            this.anchor = anchor;
            this.remainingTicks = remainingTicks;
        }
    }

    private PairedEmoteLock() {
    }

    /** Locks the player for a paired emote and returns their entity id, or -1 for a solo emote. */
    public static int startIfPaired(class_3222 player, CompanionEntity companion, String emoteId, int durationTicks) {
        // An unknown emote id gives null here, and the next check turns that into -1, just as for
        // a solo emote.
        EmoteDefinition emote = EmoteRegistry.get(emoteId).orElse(null);
        if (player == null || companion == null || emote == null || !emote.paired() || durationTicks <= 0) {
            return -1;
        }
        // Drops any earlier lock on this companion without calling stopEmote, so she is locked to
        // one player at a time.
        stopForCompanion(companion, false);
        // Replaces any lock this player already held. The anchor is the player's position at this
        // call.
        LOCKS.put(player.method_5667(), new Lock(companion, emoteId, player.method_19538(), durationTicks));
        // Zeroes the player's velocity so they stand still from the start.
        player.method_18800(0.0D, 0.0D, 0.0D);
        return player.method_5628();
    }

    public static void tick(MinecraftServer server) {
        Iterator<Map.Entry<UUID, Lock>> iterator = LOCKS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Lock> entry = iterator.next();
            Lock lock = entry.getValue();
            class_3222 player = server.method_3760().method_14602(entry.getKey());
            // The lock stays valid only while the companion is alive and still reports this exact
            // emote id; a different or cleared emote ends it.
            boolean emoteLive = lock.companion.method_5805() && lock.emoteId.equals(lock.companion.getEmoteId());
            // The pre-decrement counts the current tick, so a duration of 1 ends on the first
            // tick. An offline or dead player, or one in another world than the companion, also
            // drops the lock here without stopping her emote.
            if (--lock.remainingTicks <= 0 || !emoteLive || player == null || !player.method_5805()
                    || player.method_51469() != lock.companion.method_37908()) {
                iterator.remove();
                continue;
            }
            // Offset from the player to the anchor, so scaling it gives a velocity back toward the
            // anchor.
            class_243 drift = lock.anchor.method_1020(player.method_19538());
            if (drift.method_1027() > BREAK_DISTANCE_SQUARED) {
                // The player broke away (teleport, knockback): the shared emote ends for both.
                iterator.remove();
                // No emote-id check is needed here, because emoteLive already confirmed it this
                // tick.
                lock.companion.stopEmote();
            } else if (drift.method_1027() > HOLD_SLACK * HOLD_SLACK) {
                // Moderate drift pulls back at half the horizontal offset per tick with vertical
                // speed zeroed. For example, an offset of (1, 0, -0.6) has a squared length of
                // 1.36 and gives a velocity of (0.5, 0, -0.3).
                player.method_18800(drift.field_1352 * 0.5D, 0.0D, drift.field_1350 * 0.5D);
            } else {
                // Within the slack, horizontal motion stops but vertical speed is kept, so the
                // player can still fall or land.
                player.method_18800(0.0D, player.method_18798().field_1351, 0.0D);
            }
            // Marks the velocity as changed so the server sends it to the player's client.
            player.field_6007 = true;
        }
    }

    public static void stopForPlayer(class_3222 player) {
        if (player == null) {
            return;
        }
        // Removing by key first means a repeated call finds nothing and does nothing.
        Lock lock = LOCKS.remove(player.method_5667());
        if (lock != null) {
            endEmote(lock);
        }
    }

    public static void stopForCompanion(CompanionEntity companion) {
        stopForCompanion(companion, true);
    }

    /**
     * startIfPaired passes false so it can replace a lock without stopping her emote. The public
     * overload passes true. Every lock is scanned because the map is keyed by player.
     */
    private static void stopForCompanion(CompanionEntity companion, boolean endEmote) {
        if (companion == null) {
            return;
        }
        Iterator<Lock> iterator = LOCKS.values().iterator();
        while (iterator.hasNext()) {
            Lock lock = iterator.next();
            // Compares by identity, so only locks holding this same entity object match.
            if (lock.companion == companion) {
                iterator.remove();
                if (endEmote) {
                    endEmote(lock);
                }
            }
        }
    }

    private static void endEmote(Lock lock) {
        // Stops her only if she still plays the locked emote, so a newer emote she switched to is
        // not cut short.
        if (lock.emoteId.equals(lock.companion.getEmoteId())) {
            lock.companion.stopEmote();
        }
    }
}
