package com.rentaren.corecompaion.client.emote;

import com.rentaren.corecompaion.network.EmoteSyncPayload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The emotes the server told this client about, keyed by companion entity id. An entry lapses
 * after its duration, or earlier when the server reports that the emote ended.
 */
public final class ClientEmoteState {
    private static final Map<Integer, ActiveEmote> EMOTES = new ConcurrentHashMap<>();

    private record ActiveEmote(String emoteId, int pairedPlayerId, long endMillis) {
        private boolean live() {
            return endMillis <= 0L || System.currentTimeMillis() < endMillis;
        }
    }

    private ClientEmoteState() {
    }

    /** A duration of zero or less keeps the emote until it is ended. */
    public static void apply(EmoteSyncPayload payload) {
        long end = payload.durationTicks() > 0 ? System.currentTimeMillis() + payload.durationTicks() * 50L : 0L;
        EMOTES.put(payload.companionId(), new ActiveEmote(payload.emoteId(), payload.pairedPlayerId(), end));
    }

    public static void end(int companionId) {
        EMOTES.remove(companionId);
    }

    /** The entity id of the player paired in the companion's active emote, or -1. */
    public static int getCompanionPairedPlayerId(int companionId) {
        ActiveEmote emote = EMOTES.get(companionId);
        return emote != null && emote.live() ? emote.pairedPlayerId() : -1;
    }

    public static void clearAll() {
        EMOTES.clear();
    }
}
