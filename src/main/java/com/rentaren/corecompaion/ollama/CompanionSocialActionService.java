/*
 * Reads a social action request and dispatches it to the player's owned companion. Lead aliases go
 * to requestPlayerLead and release aliases go to releasePlayerLead. Any other name must be a
 * registered interaction that has an emote and passes the relationship gate before
 * InteractionHandler triggers it. The payload builders write the JSON that execute later reads
 * back with regexes rather than a JSON parser. Each outcome returns as a Result whose message
 * names the companion.
 */
package com.rentaren.corecompaion.ollama;

import com.google.gson.JsonObject;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.interaction.InteractionDefinition;
import com.rentaren.corecompaion.interaction.InteractionHandler;
import com.rentaren.corecompaion.interaction.InteractionRegistry;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_3222;

/**
 * Runs social actions asked for by the model or the player: emotes (wave, lean, hug, kiss),
 * putting the lead on the player and taking it off again. Payloads are JSON with an "action"
 * field, or a bare action name.
 */
public final class CompanionSocialActionService {
    private static final String PLAYER_LEAD = "player_lead";
    private static final String RELEASE_PLAYER_LEAD = "release_player_lead";
    private static final String COMPANION_CHOICE = "companion_choice";
    /**
     * Any of these names, after lowercasing, puts the lead on; the set includes the canonical
     * PLAYER_LEAD.
     */
    private static final Set<String> LEAD_ALIASES = Set.of(PLAYER_LEAD, "apply_lead", "attach_lead", "use_lead", "clip_lead", "put_lead", "tie_lead");
    private static final Set<String> RELEASE_ALIASES = Set.of(RELEASE_PLAYER_LEAD, "release_lead", "remove_lead", "detach_lead", "unclip_lead", "untie_lead");
    /**
     * The first alternative finds an "action" field anywhere in JSON text; the second accepts a
     * payload that is a single, optionally quoted word. Only letters and underscores are captured,
     * case-insensitively, so a name with digits or hyphens finds no match.
     */
    private static final Pattern ACTION = Pattern.compile("(?is)\"action\"\\s*:\\s*\"([a-z_]+)\"|^\\s*\"?([a-z_]+)\"?\\s*$");
    private static final Pattern SOURCE = Pattern.compile("(?is)\"source\"\\s*:\\s*\"([a-z_]+)\"");

    private CompanionSocialActionService() {
    }

    public record Result(boolean success, String message) {
        static Result success(String message) {
            return new Result(true, message);
        }

        static Result failure(String message) {
            return new Result(false, message);
        }
    }

    public static String playerLeadRequestPayload() {
        return payload(PLAYER_LEAD, null);
    }

    public static String releasePlayerLeadRequestPayload() {
        return payload(RELEASE_PLAYER_LEAD, null);
    }

    public static String socialEmoteRequestPayload(String action) {
        return payload(action, null);
    }

    /** source "companion_choice" marks an emote she chose herself rather than one the player asked for. */
    public static String socialEmoteRequestPayload(String action, String source) {
        return payload(action, source);
    }

    public static Result execute(class_3222 player, String payload) {
        // A null payload is matched as "", which neither alternative accepts, so it returns the
        // "no social action" failure.
        Matcher matcher = ACTION.matcher(payload == null ? "" : payload.trim());
        if (player == null || !matcher.find()) {
            return Result.failure("no social action was named.");
        }
        // Group 1 is set for the JSON form and group 2 for the bare word. Lowercasing lets
        // case-insensitive matches hit the lowercase alias sets.
        String action = (matcher.group(1) != null ? matcher.group(1) : matcher.group(2)).toLowerCase(Locale.ROOT);
        // payload is non-null here, because an empty string cannot pass the find above.
        Matcher source = SOURCE.matcher(payload);
        boolean herChoice = source.find() && COMPANION_CHOICE.equalsIgnoreCase(source.group(1));
        Optional<CompanionEntity> owned = CompanionManager.getFor(player);
        if (owned.isEmpty()) {
            return Result.failure("you have no companion loaded nearby.");
        }
        CompanionEntity companion = owned.get();
        String name = companion.method_5476().getString();
        if (LEAD_ALIASES.contains(action)) {
            // requestPlayerLead tells the player why it refused.
            return companion.requestPlayerLead(player)
                    ? Result.success(name + " is bringing the lead over.")
                    : Result.failure(name + " could not put a lead on you right now.");
        }
        if (RELEASE_ALIASES.contains(action)) {
            return companion.releasePlayerLead(player, true)
                    ? Result.success(name + " took the lead off.")
                    : Result.failure("there is no lead on you to release.");
        }
        // Only registry entries with an emote ID count as social actions, so other registered
        // interactions are refused by name.
        Optional<InteractionDefinition> definition = InteractionRegistry.get(action).filter(found -> found.emoteId() != null);
        if (definition.isEmpty()) {
            return Result.failure("'" + action + "' is not a social action.");
        }
        // The relationship gate runs before the trigger, so a player who is not close enough gets
        // a closeness message rather than a busy one.
        if (!InteractionHandler.relationshipLevelFor(companion, player).isAtLeast(definition.get().minRelationship())) {
            return Result.failure(name + " does not feel close enough to you for " + definition.get().displayName().toLowerCase(Locale.ROOT) + " yet.");
        }
        // A refusal is explained as needing consent when the definition requires consent, and
        // otherwise as the companion being busy.
        if (!InteractionHandler.triggerAiEmote(player, companion, action)) {
            return Result.failure(definition.get().requiresConsent()
                    ? definition.get().displayName() + " needs your consent first; use the interaction menu."
                    : name + " is busy and cannot " + action + " right now.");
        }
        // The source field only changes the wording of the success message.
        return Result.success(herChoice ? name + " chose to " + action + "." : name + " did the " + action + " you asked for.");
    }

    /**
     * The action is trimmed and lowercased; a null action writes an empty action field, which
     * execute rejects because its regex needs at least one letter. The player target is added only
     * when the raw action exactly equals a lead constant. The source is stored as given.
     */
    private static String payload(String action, String source) {
        JsonObject json = new JsonObject();
        json.addProperty("action", action == null ? "" : action.trim().toLowerCase(Locale.ROOT));
        if (action != null && (PLAYER_LEAD.equals(action) || RELEASE_PLAYER_LEAD.equals(action))) {
            json.addProperty("target", "player");
        }
        if (source != null && !source.isBlank()) {
            json.addProperty("source", source);
        }
        return json.toString();
    }
}
