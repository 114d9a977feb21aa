/*
 * Splits a model reply into visible text and structured directives in one regex pass. extract
 * copies the text between directive matches into the visible reply and routes each directive's
 * payload by its keyword into an ExtractedReply. clean drops a closing bracket, commandText tidies
 * each ';'-separated command, and mood reads either a JSON-like object or "name | reason" text.
 * Nothing is shared between calls.
 */
package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.entity.CompanionExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a model reply into the words the player sees and the hidden directive lines the model
 * may add, each running to the end of its line:
 * COMPANION_BARITONE: world action command (also COMPANION_ACTION / COMPANION_COMMAND; several
 * may be joined with ';'), COMPANION_PLAN: planner directive, COMPANION_SOCIAL: social action,
 * COMPANION_EXPRESSION: neutral|happy|sad|alert, COMPANION_GOAL: the shared goal,
 * COMPANION_MOOD: mood | reason, COMPANION_MEMORY: remember payload (base/farm/coordinate/plan ...).
 */
public final class CompanionActionParser {
    /**
     * Matching is case-insensitive and runs to the line break, so any text after a directive on
     * the same line leaves the visible reply too. For "[COMPANION_GOAL: build a farm]" group 1 is
     * "GOAL" and group 2 is "build a farm]", with the closing bracket left for clean.
     */
    private static final Pattern DIRECTIVE = Pattern.compile("(?i)\\[?\\s*\\bCOMPANION_([A-Z_]+)\\s*[:=]\\s*([^\\r\\n]*)");
    /**
     * The reason group is optional and may sit anywhere after the mood, across line breaks.
     * Neither captured value can contain a double quote.
     */
    private static final Pattern MOOD_JSON = Pattern.compile("(?is)\"mood\"\\s*:\\s*\"([^\"]*)\"(?:.*?\"reason\"\\s*:\\s*\"([^\"]*)\")?");

    public record MoodUpdate(String mood, String reason) {
    }

    public record ExtractedReply(
            String visibleReply,
            List<String> commands,
            Optional<String> planCommand,
            Optional<String> socialAction,
            Optional<CompanionExpression> expression,
            Optional<String> goalUpdate,
            Optional<MoodUpdate> moodUpdate,
            Optional<String> memoryCommand
    ) {
    }

    private CompanionActionParser() {
    }

    public static ExtractedReply extract(String reply) {
        String text = reply == null ? "" : reply;
        List<String> commands = new ArrayList<>();
        String plan = null;
        String social = null;
        CompanionExpression expression = null;
        String goal = null;
        MoodUpdate mood = null;
        String memory = null;
        StringBuilder visible = new StringBuilder();
        Matcher matcher = DIRECTIVE.matcher(text);
        int last = 0;
        while (matcher.find()) {
            visible.append(text, last, matcher.start());
            last = matcher.end();
            // Only a match that begins with '[' may lose a closing ']'. That way a bare payload
            // that really ends in ']' is kept whole.
            String payload = clean(matcher.group(2), matcher.group(0).trim().startsWith("["));
            // The directive is already cut from the visible text at this point, so an empty
            // directive disappears without setting anything.
            if (payload.isEmpty()) {
                continue;
            }
            switch (matcher.group(1).toUpperCase(Locale.ROOT)) {
                case "BARITONE", "ACTION", "COMMAND" -> {
                    // For "COMPANION_ACTION: mine coal 3; goto 1 2 3." this yields "mine coal 3"
                    // and "goto 1 2 3", because commandText strips the final full stop.
                    for (String part : payload.split(";")) {
                        String command = commandText(part);
                        if (!command.isEmpty()) {
                            commands.add(command);
                        }
                    }
                }
                // PLAN, SOCIAL and MEMORY keep their first payload, so later lines of the same
                // kind are ignored.
                case "PLAN" -> plan = plan == null ? payload : plan;
                case "SOCIAL", "SOCIAL_ACTION" -> social = social == null ? payload : social;
                case "EXPRESSION" -> expression = CompanionExpression.parse(payload.toLowerCase(Locale.ROOT)).orElse(expression);
                // The last GOAL wins. "none" becomes an empty string, which lets a caller tell
                // "clear the goal" apart from an absent Optional.
                case "GOAL" -> goal = payload.equalsIgnoreCase("none") ? "" : payload;
                // The last MOOD wins. A payload that mood() cannot name, such as "| tired",
                // returns null and wipes an earlier mood.
                case "MOOD" -> mood = mood(payload);
                case "MEMORY", "REMEMBER" -> memory = memory == null ? payload : memory;
                default -> {
                }
            }
        }
        visible.append(text.substring(last));
        // Strips spaces and tabs left before line breaks where directives were cut, and squeezes
        // three or more line breaks into one blank line.
        String shown = visible.toString().replaceAll("[ \\t]+\\n", "\n").replaceAll("\\n{3,}", "\n\n").trim();
        return new ExtractedReply(shown, List.copyOf(commands), Optional.ofNullable(plan), Optional.ofNullable(social),
                Optional.ofNullable(expression), Optional.ofNullable(goal), Optional.ofNullable(mood), Optional.ofNullable(memory));
    }

    private static String clean(String raw, boolean bracketed) {
        String payload = raw.trim();
        if (bracketed && payload.endsWith("]")) {
            payload = payload.substring(0, payload.length() - 1).trim();
        }
        return payload;
    }

    /** Drops quoting, a leading slash command prefix and a trailing full stop. */
    private static String commandText(String raw) {
        String command = raw.trim().replaceAll("^[`\"']+|[`\"']+$", "").trim();
        // "/corecompaion action goto 1 2 3" and "corecompaion action goto 1 2 3" both become "goto
        // 1 2 3".
        command = command.replaceFirst("(?i)^/?corecompaion\\s+action\\s+", "");
        if (command.endsWith(".")) {
            command = command.substring(0, command.length() - 1).trim();
        }
        return command;
    }

    private static MoodUpdate mood(String payload) {
        Matcher json = MOOD_JSON.matcher(payload);
        if (json.find()) {
            return new MoodUpdate(json.group(1).trim().toLowerCase(Locale.ROOT), json.group(2) == null ? "" : json.group(2).trim());
        }
        // Splits once at the first '|', ':', ',' or spaced " - ". So "tired | long day, cold"
        // gives mood "tired" and reason "long day, cold", while "well-rested" stays one word.
        String[] parts = payload.split("\\s*(?:\\||:|\\s-\\s|,)\\s*", 2);
        String moodName = parts[0].trim().toLowerCase(Locale.ROOT);
        return moodName.isEmpty() ? null : new MoodUpdate(moodName, parts.length > 1 ? parts[1].trim() : "");
    }
}
