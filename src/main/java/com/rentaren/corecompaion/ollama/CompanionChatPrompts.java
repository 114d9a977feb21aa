/*
 * Builds the full prompt text for lines the companion speaks because of an event. Each public
 * builder reduces its event to a one-sentence situation and passes it, with the companion's state
 * text, to prompt. prompt fills one fixed template with the personality, persistent memory,
 * companion state, world context and that situation, and block caps the length of each context
 * section. cleanInline flattens names and free text into single lines, so a value containing a
 * newline cannot start a new line of the template.
 */
package com.rentaren.corecompaion.ollama;

import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.interaction.CompanionFoodPreferences;
import com.rentaren.corecompaion.interaction.InteractionHandler;
import com.rentaren.corecompaion.interaction.RelationshipLevel;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import com.rentaren.corecompaion.memory.WorldAwareness;

import java.util.Locale;

import net.minecraft.class_3222;

/**
 * Prompts for lines the companion says because of an event (login, relationship level-up, a
 * shared meal) rather than a player message. Replies go through CompanionActionParser, so they may
 * carry an expression line.
 */
public final class CompanionChatPrompts {
    private CompanionChatPrompts() {
    }

    public static String buildLoginPrompt(class_3222 player, String companionName, CoreCompaionConfig config,
                                          CompanionPersistentMemory.LoginMemory loginMemory) {
        String playerName = cleanInline(player.method_5477().getString());
        // A null loginMemory counts as a first meeting, which also keeps the other branch from
        // calling awayText on null.
        boolean firstLogin = loginMemory == null || loginMemory.firstKnownLogin();
        String situation = firstLogin
                ? playerName + " just joined the world, and this is the first time you remember meeting them. Greet them and introduce yourself naturally."
                : playerName + " just logged back in after " + cleanInline(loginMemory.awayText())
                        + ". Greet them back in a way that fits how long they were gone and what you remember.";
        // When the player has no owned companion, the state section reads "none"; otherwise it
        // joins physical state and relationship context the same way companionState does.
        String companionState = CompanionManager.getFor(player)
                .map(companion -> companion.describePhysicalState(player) + "\n" + InteractionHandler.relationshipPromptContext(player, companion))
                .orElse("none");
        return prompt(companionName, playerName, config, player, companionState, situation);
    }

    public static String buildRelationshipShiftPrompt(class_3222 player, CompanionEntity companion, String companionName,
                                                      CoreCompaionConfig config, RelationshipLevel level) {
        String playerName = cleanInline(player.method_5477().getString());
        String situation = "Your relationship with " + playerName + " just grew to " + levelName(level)
                + ". Let them feel that you noticed, warmly and in character, without announcing a level or number.";
        return prompt(companionName, playerName, config, player, companionState(player, companion), situation);
    }

    public static String buildFoodReactionPrompt(class_3222 player, CompanionEntity companion, String companionName,
                                                 CoreCompaionConfig config, String foodName,
                                                 CompanionFoodPreferences.Sentiment sentiment) {
        String playerName = cleanInline(player.method_5477().getString());
        // Any sentiment other than FAVORITE or DISLIKED falls to the grateful default wording.
        String feeling = switch (sentiment) {
            case FAVORITE -> "it is one of your favorite foods, so you are delighted";
            case DISLIKED -> "you do not like it much, but they meant well, so react honestly without being rude";
            default -> "it is fine food and you are grateful";
        };
        String situation = playerName + " just shared " + cleanInline(foodName) + " with you and you ate it; " + feeling + ".";
        return prompt(companionName, playerName, config, player, companionState(player, companion), situation);
    }

    /** One line with single spaces; null or blank gives "". */
    public static String cleanInline(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        // CR and LF become spaces first, then every whitespace run collapses to one space.
        // Example: "Hi" followed by a newline and "  there " becomes "Hi there".
        return value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String companionState(class_3222 player, CompanionEntity companion) {
        return companion.describePhysicalState(player) + "\n" + InteractionHandler.relationshipPromptContext(player, companion);
    }

    private static String levelName(RelationshipLevel level) {
        // Turns the enum constant's name into lower-case words, so underscores become spaces and
        // no level number appears in the prompt.
        return level.name().toLowerCase(Locale.ROOT).replace('_', ' ');
    }

    /**
     * The %s slots fill in order: companion name, player name, personality, memory capped at 1000,
     * companion state capped at 800, world context capped at 600, and situation. playerName and
     * situation are already cleaned by the callers, so they are used as given, and the situation
     * has no length cap.
     */
    private static String prompt(String companionName, String playerName, CoreCompaionConfig config, class_3222 player,
                                 String companionState, String situation) {
        return """
                You are %s, a Minecraft companion speaking to %s. Stay fully in character as a person who lives in Minecraft.
                Reply with ONE or two short spoken sentences: no quotes, no name label, no offers of help, no adventure plans.
                After the spoken line you may add one hidden line: COMPANION_EXPRESSION: neutral|happy|sad|alert

                Your personality: %s

                Long-term memory:
                %s

                You right now:
                %s

                Current world context:
                %s

                Situation: %s
                Your line:
                """.formatted(
                cleanInline(companionName),
                playerName,
                cleanInline(config.personality()),
                block(CompanionPersistentMemory.describeForPrompt(player), 1000),
                block(companionState, 800),
                block(WorldAwareness.describe(player), 600),
                situation);
    }

    /**
     * Unlike cleanInline, this keeps line breaks and only turns CR into LF. Null or blank gives
     * "none", so the template never shows an empty slot.
     */
    private static String block(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "none";
        }
        String cleaned = value.replace('\r', '\n').trim();
        // Example: 1200 characters with maxLength 1000 keep the first 1000 characters, trimmed,
        // then a newline and "...".
        return cleaned.length() > maxLength ? cleaned.substring(0, maxLength).trim() + "\n..." : cleaned;
    }
}
