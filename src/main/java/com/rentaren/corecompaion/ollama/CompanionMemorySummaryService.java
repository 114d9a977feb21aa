/*
 * Turns a player's recent companion events into one stored long-term memory sentence. The per-tick
 * entry point checks the config and asks persistent memory for summary input, then claims a
 * per-player slot so only one request per player is pending at a time. Prompt building and the
 * model call run on the shared LLM thread. The result comes back on the server thread, where the
 * slot is freed, the player is looked up again and the cleaned summary is saved with the newest
 * event's timestamp.
 */
package com.rentaren.corecompaion.ollama;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class CompanionMemorySummaryService {
    /**
     * Holds the UUIDs of players whose summary request is still pending; it is a concurrent set
     * because the worker and server threads both touch it.
     */
    private static final Set<UUID> IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /**
     * This is the same single thread that companion line requests use, so summaries queue behind
     * them instead of running in parallel.
     */
    private static final ExecutorService MEMORY_EXECUTOR = CompanionLlmExecutor.get();

    private CompanionMemorySummaryService() {
    }

    public static void tick(class_3222 player) {
        CoreCompaionConfig config = CoreCompaionMod.config();
        if (!config.memorySummariesEnabled()) {
            return;
        }

        CompanionPersistentMemory.MemorySummaryInput input = CompanionPersistentMemory.summaryInput(
                player,
                config.memorySummaryMinEventsValue(),
                config.memorySummaryMaxEventsValue());
        if (input == null || input.eventLines().isEmpty()) {
            return;
        }

        UUID playerId = player.method_5667();
        // The add returns false if this player already has a request pending, so the tick ends
        // without asking again.
        if (!IN_FLIGHT.add(playerId)) {
            return;
        }

        MinecraftServer server = player.method_5682();
        if (server == null) {
            // No async work was started, so the slot is released here; otherwise this player would
            // never be summarized again.
            IN_FLIGHT.remove(playerId);
            return;
        }

        CompletableFuture
                .supplyAsync(() -> {
                    String prompt = buildPrompt(input);
                    PromptDebugDumper.writePrompt("last_memory_summary_prompt", prompt);
                    return CoreCompaionMod.llm().summarizeMemory(prompt);
                }, MEMORY_EXECUTOR)
                .whenComplete((summary, failure) -> server.execute(() -> {
                    // Freed before any other check, so failed and successful requests alike
                    // release the player's slot.
                    IN_FLIGHT.remove(playerId);
                    if (failure != null) {
                        CoreCompaionMod.LOGGER.debug("Companion memory summary failed for {}.", player.method_5477().getString(), failure);
                        return;
                    }
                    // The player is resolved again by UUID instead of trusting the captured
                    // object; null means they are no longer in the server's player list.
                    class_3222 livePlayer = server.method_3760().method_14602(playerId);
                    if (livePlayer == null || livePlayer.method_14239()) {
                        return;
                    }
                    CompanionPersistentMemory.rememberEventSummary(livePlayer, cleanSummary(summary), input.latestEventAtEpochMillis());
                }));
    }

    private static String buildPrompt(CompanionPersistentMemory.MemorySummaryInput input) {
        // Goal falls back to "none" and mood to "calm", and the mood reason is appended as "
        // because ..." only when present.
        return """
                Summarize the recent Minecraft companion events into long-term memory.
                Keep only stable facts that should help future conversations or companion behavior.
                Prefer one natural sentence under 45 words.
                Do not invent facts outside the event list.
                If the events are only routine noise, reply exactly NO_MEMORY.

                Player: %s
                Current world/save: %s
                Current goal: %s
                Current mood: %s%s

                Existing event summaries:
                %s

                Recent priority events:
                %s
                """.formatted(
                cleanInline(input.playerName()),
                cleanInline(input.worldName()),
                input.currentGoal().isBlank() ? "none" : cleanInline(input.currentGoal()),
                input.currentMood().isBlank() ? "calm" : cleanInline(input.currentMood()),
                input.currentMoodReason().isBlank() ? "" : " because " + cleanInline(input.currentMoodReason()),
                cleanBlock(input.existingSummaries(), 900),
                cleanBlock(String.join("\n", input.eventLines()), 1800));
    }

    /**
     * Always returns text: a null or blank reply becomes the NO_MEMORY marker, so the saving call
     * always receives a string.
     */
    private static String cleanSummary(String summary) {
        if (summary == null || summary.isBlank()) {
            return "NO_MEMORY";
        }
        String cleaned = CompanionReplySanitizer.stripInternalNotes(summary)
                .replace('\r', ' ')
                .replace('\n', ' ')
                .replaceAll("\\s+", " ")
                .trim();
        cleaned = cleaned.replaceFirst("^[-*]\\s+", "").trim();
        // The prefix check is case-insensitive, so "- no_memory." becomes "no_memory." once the
        // bullet is stripped and still maps to NO_MEMORY.
        if (cleaned.equalsIgnoreCase("NO_MEMORY") || cleaned.toUpperCase(Locale.ROOT).startsWith("NO_MEMORY")) {
            return "NO_MEMORY";
        }
        return cleaned;
    }

    private static String cleanInline(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    private static String cleanBlock(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "none";
        }
        String cleaned = value.replace('\r', '\n').trim();
        // For example, 2000 characters of events with a limit of 1800 keep the first 1800,
        // trimmed, plus a new line and "...".
        if (cleaned.length() > maxLength) {
            return cleaned.substring(0, maxLength).trim() + "\n...";
        }
        return cleaned;
    }
}
