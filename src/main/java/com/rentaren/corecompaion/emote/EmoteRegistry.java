/*
 * Holds a fixed emote table, built once in the static initializer and keyed by id in insertion
 * order. get is the only lookup, and it returns empty for a null or unregistered id.
 */
package com.rentaren.corecompaion.emote;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/** The companion's emotes, matching the animations the entity plays for each id. */
public final class EmoteRegistry {
    private static final Map<String, EmoteDefinition> EMOTES = new LinkedHashMap<>();

    static {
        // Only wave leaves movement unlocked. high_five, lean, hug and kiss are paired, while sit
        // and spin are not.
        register(new EmoteDefinition("wave", "emote.wave", 40, false, false));
        register(new EmoteDefinition("high_five", "emote.high_five", 30, true, true));
        register(new EmoteDefinition("sit", "emote.sit", 80, true, false));
        register(new EmoteDefinition("lean", "emote.lean", 100, true, true));
        register(new EmoteDefinition("hug", "emote.hug", 60, true, true));
        register(new EmoteDefinition("kiss", "emote.kiss", 40, true, true));
        register(new EmoteDefinition("spin", "emote.spin", 40, true, false));
    }

    private EmoteRegistry() {
    }

    private static void register(EmoteDefinition emote) {
        // A repeated id replaces the earlier definition but keeps its original position in the
        // map.
        EMOTES.put(emote.id(), emote);
    }

    public static Optional<EmoteDefinition> get(String id) {
        return id == null ? Optional.empty() : Optional.ofNullable(EMOTES.get(id));
    }
}
