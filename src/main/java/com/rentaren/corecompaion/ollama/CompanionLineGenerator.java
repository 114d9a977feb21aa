package com.rentaren.corecompaion.ollama;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import com.rentaren.corecompaion.memory.WorldAwareness;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Generates a single short line of dialog on the companion's own initiative,
 * in her voice, with her memories available as context.
 *
 * <p>The player did not just type anything here, so there is no "respond to
 * this" framing, just "say something, in character". The reply is plain text.
 */
public final class CompanionLineGenerator {
    private CompanionLineGenerator() {
    }

    /**
     * Ask the model for one line, off the server thread, and speak whatever
     * it sends back when it lands. A failed or empty response simply produces
     * nothing.
     */
    public static void generateAndSpeak(class_3222 player, CompanionEntity companion, String situation) {
        // The line goes through speak, so the speech throttle is checked only once the reply
        // lands, not when the request is made.
        generate(player, companion, situation, line -> speak(player, companion, line));
    }

    /**
     * Same as {@link #generateAndSpeak}, for a line that answers what the player just did: the
     * speech throttle does not drop it.
     */
    public static void generateAndAnswer(class_3222 player, CompanionEntity companion, String situation) {
        generate(player, companion, situation, line -> speak(player, companion, line, true));
    }

    /**
     * Same as {@link #generateAndSpeak}, but the situation asks the model to get
     * {@code meaning} across to the player now, in the companion's own words.
     */
    public static void speakIntent(class_3222 player, CompanionEntity companion, String meaning) {
        // A blank meaning returns before any model request is queued.
        if (player == null || companion == null || meaning == null || meaning.isBlank()) {
            return;
        }
        generateAndSpeak(player, companion, "Right now you want to get across to "
                + clean(player.method_5477().getString()) + " that: " + clean(meaning)
                + " Say it to them now, in your own words and in character — one short, natural line.");
    }

    /** Core generator; {@code onLine} receives the cleaned, non-empty response. */
    public static void generate(class_3222 player, CompanionEntity companion, String situation, Consumer<String> onLine) {
        if (player == null || companion == null) {
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }

        // The prompt is built on the calling thread, before the async hop. The dumped text is
        // exactly what gets sent.
        String prompt = buildPrompt(player, companion, situation);
        PromptDebugDumper.writePrompt("last_companion_line_prompt", prompt);

        // Cleaning runs on the LLM thread. The result comes back through server.execute, so the
        // checks and onLine always run on the server thread.
        CompletableFuture
                .supplyAsync(() -> cleanLine(CoreCompaionMod.llm().generate(prompt)), CompanionLlmExecutor.get())
                .whenComplete((line, failure) -> server.execute(() -> {
                    // cleanLine returns null when nothing usable is left, so this also covers
                    // replies that were only tags, labels or quotes.
                    if (failure != null || line == null || line.isBlank()) {
                        return;
                    }
                    // Re-check, the companion may have died or the player disconnected while waiting.
                    if (!companion.method_5805() || player.method_14239()) {
                        return;
                    }
                    onLine.accept(line);
                }));
    }

    /** One selectable option for {@link #generateChoice}: a stable id and a plain-English description. */
    public record Choice(String id, String description) {
    }

    /** The exact two lines {@link #buildChoicePrompt} asks for: {@code ACTION: <id>}, then the spoken line. */
    private static final Pattern ACTION_LINE = Pattern.compile("(?im)^\\s*ACTION\\s*[:=]\\s*([a-z0-9_]+)\\s*$");

    /**
     * Ask the model to pick ONE of {@code options} (a choice the companion makes on her own,
     * not an answer to the player) and speak one line expressing it, in a single
     * off-server-thread call. {@code onChoice} receives the chosen option's id and the spoken
     * line once a usable response lands; a parse failure silently produces nothing, same as
     * {@link #generateAndSpeak}'s failed-generation behavior.
     */
    public static void generateChoice(class_3222 player, CompanionEntity companion, String situation,
            List<Choice> options, BiConsumer<String, String> onChoice) {
        if (player == null || companion == null || options == null || options.isEmpty()) {
            return;
        }
        MinecraftServer server = player.method_5682();
        if (server == null) {
            return;
        }

        String prompt = buildChoicePrompt(player, companion, situation, options);
        PromptDebugDumper.writePrompt("last_companion_choice_prompt", prompt);

        // The raw reply is returned uncleaned because both the id and the spoken line are parsed
        // from it later.
        CompletableFuture
                .supplyAsync(() -> CoreCompaionMod.llm().generate(prompt), CompanionLlmExecutor.get())
                .whenComplete((raw, failure) -> server.execute(() -> {
                    if (failure != null || raw == null || raw.isBlank()) {
                        return;
                    }
                    // Re-check, the companion may have died or the player disconnected while waiting.
                    if (!companion.method_5805() || player.method_14239()) {
                        return;
                    }
                    String chosenId = parseChoiceId(raw, options);
                    String line = parseChoiceLine(raw);
                    // Both parts are required. A valid id with no usable spoken line produces
                    // nothing.
                    if (chosenId == null || line == null || line.isBlank()) {
                        return;
                    }
                    onChoice.accept(chosenId, line);
                }));
    }

    /** Extracts the option id claimed on the {@code ACTION:} line, or falls back to a loose
     * full-text match so a reply that omits the line but still names a valid id is rescued. */
    private static String parseChoiceId(String raw, List<Choice> options) {
        Matcher matcher = ACTION_LINE.matcher(raw.replace('\r', '\n'));
        if (matcher.find()) {
            // The match ignores case, but the option's own id is returned so callers always see
            // the canonical spelling.
            String found = matcher.group(1).toLowerCase(Locale.ROOT);
            for (Choice option : options) {
                if (option.id().equalsIgnoreCase(found)) {
                    return option.id();
                }
            }
        }
        // In the fallback, the first option in list order whose id appears anywhere in the reply
        // wins, even inside prose. If "follow" is listed before "follow_me", "follow" wins
        // whenever "follow_me" appears.
        String lower = raw.toLowerCase(Locale.ROOT);
        for (Choice option : options) {
            if (lower.contains(option.id().toLowerCase(Locale.ROOT))) {
                return option.id();
            }
        }
        return null;
    }

    /** Strips the {@code ACTION:} line and returns whatever prose remains,
     * reusing {@link #cleanLine}'s usual tag/JSON/label stripping. */
    private static String parseChoiceLine(String raw) {
        // The ACTION line is removed entirely so that cleanLine's "first non-blank line" is the
        // spoken one.
        String withoutAction = ACTION_LINE.matcher(raw.replace('\r', '\n')).replaceAll("");
        return cleanLine(withoutAction);
    }

    private static String buildChoicePrompt(class_3222 player, CompanionEntity companion, String situation,
            List<Choice> options) {
        CoreCompaionConfig config = CoreCompaionMod.config();
        StringBuilder optionList = new StringBuilder();
        // Each option becomes "- id: description". The final trim drops the last newline.
        for (Choice option : options) {
            optionList.append("- ").append(option.id()).append(": ").append(option.description()).append('\n');
        }
        return """
                You are %s, a Minecraft companion speaking to %s. Stay fully in character.
                This is something YOU want, on your own initiative — you are choosing to reach out to them, not responding to anything they asked.

                Your personality: %s

                Long-term memory:
                %s

                Current world context:
                %s

                Situation: %s
                Choose exactly ONE of these to ask them for, whichever you genuinely feel like right now:
                %s
                Reply with exactly two lines and nothing else:
                ACTION: <the id of the one you chose, copied exactly>
                <one short spoken line asking them for it, in your own words, warm and natural — no quotes, no name label, no narration>
                """.formatted(
                clean(companion.method_5476().getString()),
                clean(player.method_5477().getString()),
                clean(config.personality()),
                cleanBlock(CompanionPersistentMemory.describeForPrompt(player), 1000),
                cleanBlock(WorldAwareness.describe(player), 600),
                clean(situation),
                optionList.toString().trim());
    }

    /** Send the line to the player, prefixed with her name, if the speech throttle allows it. */
    public static void speak(class_3222 player, CompanionEntity companion, String line) {
        speak(player, companion, line, false);
    }

    /** answersPlayer: the line answers what the player just did, so the throttle does not drop it. */
    public static void speak(class_3222 player, CompanionEntity companion, String line, boolean answersPlayer) {
        if (line == null || line.isBlank()) {
            return;
        }
        // The blank check comes first so an empty line never uses up a throttle slot. A refused
        // line is dropped, not queued, unless it answers the player; an answer still uses the slot.
        if (!CompanionSpeechThrottle.claim(player) && !answersPlayer) {
            return;
        }
        // The chat message carries the name prefix. The network payload gets the bare line.
        player.method_7353(class_2561.method_43470(companion.method_5476().getString() + ": " + line), false);
        CoreCompaionNetworking.sendCompanionSpeech(player, line);
    }

    private static String buildPrompt(class_3222 player, CompanionEntity companion, String situation) {
        CoreCompaionConfig config = CoreCompaionMod.config();
        return """
                You are %s, a Minecraft companion speaking to %s. Stay fully in character.
                Reply with exactly ONE short spoken line: no quotes, no name label, no narration,
                no asterisk actions, no JSON. Just the words she would say out loud, brief and natural.
                You may be playful or teasing, but do not invent specific things the player owns or that are around you that you have not actually been told about; keep any joke anchored to what you truly know.

                Your personality: %s

                Long-term memory:
                %s

                Current world context:
                %s

                Situation: %s
                Your one short line:
                """.formatted(
                clean(companion.method_5476().getString()),
                clean(player.method_5477().getString()),
                clean(config.personality()),
                cleanBlock(CompanionPersistentMemory.describeForPrompt(player), 1000),
                cleanBlock(WorldAwareness.describe(player), 600),
                clean(situation));
    }

    /**
     * Make the model's reply ONE line: keep only the first non-blank line after
     * sanitizing, strip quotes and leading punctuation, and hard-cap the length.
     */
    private static String cleanLine(String raw) {
        if (raw == null) {
            return null;
        }
        // Sanitizers are applied innermost first: internal notes, then action JSON, then tool
        // tags, then visible labels.
        String cleaned = CompanionReplySanitizer.stripLeakedVisibleLabels(
                CompanionReplySanitizer.stripLeakedToolTags(
                        CompanionReplySanitizer.stripLeakedActionJson(
                                CompanionReplySanitizer.stripInternalNotes(raw.replace('\r', '\n')))));
        // Only the first non-blank line survives. Any later lines the model adds are discarded.
        String line = cleaned
                .lines()
                .map(String::trim)
                .filter(value -> !value.isBlank())
                .findFirst()
                .orElse("");
        // Drop wrapping quotes and leading punctuation.
        line = line.replaceAll("^[\"'\\s:.\\-]+", "").replaceAll("[\"']+$", "").trim();
        if (line.isBlank()) {
            return null;
        }
        // For example, a 250-character line becomes its first 180 characters, trimmed, plus "...",
        // so it is at most 183 characters.
        return line.length() > 180 ? line.substring(0, 180).trim() + "..." : line;
    }

    /**
     * This collapses a value onto one line so it cannot break the prompt layout. Null or blank
     * gives "".
     */
    private static String clean(String value) {
        if (value == null || value.isBlank()) {
            return "";
        }
        return value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }

    /**
     * Newlines are kept and null or blank becomes "none". For example, 1500 characters with
     * maxLength 1000 becomes 1000 trimmed characters plus "\n...".
     */
    private static String cleanBlock(String value, int maxLength) {
        if (value == null || value.isBlank()) {
            return "none";
        }
        String cleaned = value.replace('\r', '\n').trim();
        return cleaned.length() > maxLength ? cleaned.substring(0, maxLength).trim() + "\n..." : cleaned;
    }
}
