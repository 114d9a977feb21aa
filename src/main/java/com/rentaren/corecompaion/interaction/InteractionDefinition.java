package com.rentaren.corecompaion.interaction;

import org.jetbrains.annotations.Nullable;

/**
 * A single entry in the interaction registry.  Definitions are immutable
 * value objects describing the rules that the InteractionHandler uses to
 * decide whether to show an interaction and how to execute it.
 *
 * <p>An interaction can be an <b>emote</b> interaction (plays a companion
 * emote), a <b>command</b> interaction (runs a pre-set command on the
 * player's behalf), or a special interaction with neither.  All are held in
 * the same registry so the set of interactions stays data-driven.</p>
 *
 * @param id              stable, lower-case identifier e.g. {@code "kiss"}
 * @param displayName     the user-facing label e.g. {@code "Kiss"}
 * @param category        grouping key
 * @param range           maximum blocks between player and companion
 * @param cooldownTicks   ticks between uses (0 for no cooldown)
 * @param minRelationship lowest {@link RelationshipLevel} needed
 * @param emoteId         companion emote id this interaction plays
 *                        (null for non-emote interactions)
 * @param requiresConsent whether the interaction requires consent
 * @param configToggle    config key that disables this interaction, or null
 *                        if it has no toggle
 * @param actionCommand   command run on the player's behalf when the
 *                        interaction is used, or null
 */
public record InteractionDefinition(
        String id,
        String displayName,
        String category,
        double range,
        int cooldownTicks,
        RelationshipLevel minRelationship,
        @Nullable String emoteId,
        boolean requiresConsent,
        @Nullable String configToggle,
        @Nullable String actionCommand
) {

    /** Default interaction range. */
    public static final double DEFAULT_RANGE = 4.0D;

    /** No cooldown. */
    public static final int NO_COOLDOWN = 0;

    /** Constructor for interactions without an action command. */
    public InteractionDefinition(
            String id,
            String displayName,
            String category,
            double range,
            int cooldownTicks,
            RelationshipLevel minRelationship,
            @Nullable String emoteId,
            boolean requiresConsent,
            @Nullable String configToggle
    ) {
        // Definitions built this way have a null actionCommand, so they are either emote or
        // special interactions.
        this(id, displayName, category, range, cooldownTicks, minRelationship,
                emoteId, requiresConsent, configToggle, null);
    }

    /**
     * Special means neither an emote nor a command, as with "talk" or "follow_me". The caller must
     * supply its behaviour itself because the definition carries none.
     */
    public boolean isSpecialInteraction() {
        return this.emoteId == null && this.actionCommand == null;
    }

}
