package com.rentaren.corecompaion.emote;

/**
 * One companion emote.
 *
 * @param id            emote id sent to clients, e.g. "wave"
 * @param animation     animation name under "animation.core_compaion.companion.", e.g. "emote.wave"
 * @param durationTicks how long a timed play lasts
 * @param lockMovement  whether her navigation stops while it plays
 * @param paired        whether the player takes part (locked in place and animated beside her)
 */
public record EmoteDefinition(String id, String animation, int durationTicks, boolean lockMovement, boolean paired) {
}
