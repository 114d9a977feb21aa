// Stand-in for the language model behind ModelServer: builds each reply from the prompt it is sent,
// in the output format that prompt asks for.
package modelserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Replies {
    private static final Pattern COMPANION = Pattern.compile("You are ([^,\\n]+), a Minecraft companion");
    private static final Pattern SPEAKING_TO = Pattern.compile("speaking to ([^.\\n]+)\\.");
    private static final Pattern CURRENT_LINE = Pattern.compile("Current player line:\\s*\\n([^\\n]*)");
    private static final Pattern SITUATION = Pattern.compile("(?m)^Situation: (.*)$");
    private static final Pattern LAST_LINE = Pattern.compile("([^\\n]*[^\\s:])(?:\\s*\\n[^\\n]*:)*\\s*\\z");
    private static final Pattern PLAN_GOAL = Pattern.compile("COMPANION_PLAN: \\{\"goal\":\"([a-z_]+)\"");
    private static final Pattern OPTION = Pattern.compile("(?m)^- ([a-z0-9_]+): (.+)$");
    private static final Pattern INSTRUCTION = Pattern.compile("(?i)in character|your own words|^(acknowledge|tell them|say it|let them|greet|choose|reply|make)");
    /** Player words said back by the companion: I and you trade places. */
    private static final Map<String, String> ECHO = Map.ofEntries(Map.entry("i", "you"), Map.entry("me", "you"), Map.entry("my", "your"),
            Map.entry("mine", "yours"), Map.entry("am", "are"), Map.entry("i'm", "you're"), Map.entry("i've", "you've"), Map.entry("i'll", "you'll"),
            Map.entry("you", "me"), Map.entry("u", "me"), Map.entry("your", "my"), Map.entry("ur", "my"), Map.entry("yours", "mine"),
            Map.entry("you're", "I'm"), Map.entry("you've", "I've"), Map.entry("you'll", "I'll"));
    /** A situation told to the companion ("you are hungry; tell them") in her own first person. */
    private static final Map<String, String> FIRST_PERSON = Map.ofEntries(Map.entry("you", "I"), Map.entry("your", "my"),
            Map.entry("yours", "mine"), Map.entry("you're", "I'm"), Map.entry("you've", "I've"), Map.entry("you'll", "I'll"),
            Map.entry("are", "am"), Map.entry("they", "you"), Map.entry("them", "you"), Map.entry("their", "your"), Map.entry("they're", "you're"));

    private Replies() {
    }

    static String answer(String system, String user, String image) {
        if (image != null && !image.isBlank()) {
            return ModelServer.describeImage(image);
        }
        String prompt = system + "\n" + user;
        if (prompt.contains("NO_MEMORY")) {
            return summary(user);
        }
        if (prompt.contains("ACTION: <")) {
            return choice(prompt);
        }
        Matcher current = CURRENT_LINE.matcher(prompt);
        String said = "";
        String reply;
        if (current.find()) {
            String[] line = current.group(1).split(": ", 2);
            String player = line.length > 1 ? line[0] : "you";
            said = line[line.length - 1];
            reply = replyTo(player, said, !command(said).isEmpty());
        } else {
            reply = speakSituation(find(SITUATION, prompt, find(LAST_LINE, user, "")), find(SPEAKING_TO, prompt, ""), find(COMPANION, prompt, "me"));
        }
        String lower = (said + " " + reply).toLowerCase(Locale.ROOT);
        if (prompt.contains("COMPANION_EXPRESSION")) {
            reply += "\nCOMPANION_EXPRESSION: " + (lower.matches("(?s).*\\b(sad|sorry|died|hurt|lost|dislike|not like)\\b.*") ? "sad"
                    : lower.matches("(?s).*\\b(danger|creeper|zombie|careful|attack)\\b.*") ? "alert"
                    : lower.matches("(?s).*(!|\\b(great|love|favorite|welcome|sweet)\\b).*") ? "happy" : "neutral");
        }
        if (prompt.contains("COMPANION_PLAN: {") && !prompt.contains("COMPANION_PLAN, inventory")) {
            // A goal of the prompt's plan examples whose id the player said ("wood run", "return and deposit").
            Matcher goal = PLAN_GOAL.matcher(prompt);
            String words = " " + said.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ") + " ";
            while (goal.find()) {
                if (words.contains(" " + goal.group(1).replace('_', ' ') + " ")) {
                    Matcher number = Pattern.compile("\\b\\d+\\b").matcher(said);
                    return reply + "\nCOMPANION_PLAN: {\"goal\":\"" + goal.group(1) + "\"" + (number.find() ? ",\"amount\":" + number.group() : "") + "}";
                }
            }
        }
        if (prompt.contains("COMPANION_BARITONE") && !prompt.contains("Do not output COMPANION_BARITONE")) {
            // One line per asked action, in the order said ("follow me, then harvest").
            for (String part : said.split("(?i)\\b(?:and then|then|and)\\b|[,;]")) {
                reply += command(part).isEmpty() ? "" : "\nCOMPANION_BARITONE: " + command(part);
            }
        }
        return reply;
    }

    private static String replyTo(String player, String said, boolean isCommand) {
        String echo = swap(said.replaceAll("[?!.]+$", ""), ECHO);
        if (isCommand) {
            return "Okay, " + player + ": " + echo + ". On it.";
        }
        if (said.matches("(?i)\\s*(hi|hey|hello|yo|hiya|heya|sup|good (morning|afternoon|evening))\\b.*")) {
            return "Hey " + player + "! Good to see you." + (echo.split("\\s+").length > 2 ? " And " + echo + ", huh?" : "");
        }
        if (said.matches("(?i).*\\b(cute|pretty|beautiful|adorable|lovely|gorgeous|i like you)\\b.*")) {
            return "*smiles and looks away* " + cap(echo) + "? Keep talking like that, " + player + ", and I might start believing it.";
        }
        boolean question = said.trim().endsWith("?");
        return switch (Math.floorMod(said.hashCode(), 2)) {
            case 0 -> question ? cap(echo) + "? Good question, " + player + ". Give me a second to think it over."
                    : "So " + echo + ". I'm glad you told me, " + player + ".";
            default -> question ? "Hmm, " + echo + "? I'd have to take a closer look first." : cap(echo) + "? Huh. Tell me more.";
        };
    }

    private static String speakSituation(String situation, String player, String companion) {
        String meaning = situation.contains("that: ") ? situation.substring(situation.indexOf("that: ") + 6) : situation;
        List<String> kept = new ArrayList<>();
        for (String sentence : meaning.split("(?<=[.!?])\\s+|\\s+(?=(Say it|Tell them|Make a)\\b)")) {
            if (!sentence.isBlank() && !INSTRUCTION.matcher(sentence).find()) {
                kept.add(sentence.trim());
            }
        }
        // "you" after a verb or preposition is an object: me, not I (marked \u0003 so the swap leaves it).
        String told = String.join(" ", kept.isEmpty() ? List.of(meaning) : kept)
                .replaceAll("(?i)\\b(asked|told|gave|give|to|for|with|at|let|lets|help|thank|near|about|beside|behind) you\\b(?!')", "$1 \u0003");
        String text = swap(told, FIRST_PERSON).replace("\u0003", "me").replaceAll("(?i)\\bthe player\\b", "you");
        if (!player.isBlank()) {
            text = text.replaceAll("\\b" + Pattern.quote(player) + "\\b", "you");
        }
        String lower = situation.toLowerCase(Locale.ROOT);
        String opener = lower.contains("first time you remember") ? "Hi, I'm " + companion + ". "
                : lower.contains("logged back in") ? "Hey, welcome back! " : "";
        return opener + cap(text);
    }

    /** "ACTION: <id>" for the option sharing most words with the situation, then a line asking for it. */
    private static String choice(String prompt) {
        Matcher option = OPTION.matcher(prompt);
        String situation = find(SITUATION, prompt, "").toLowerCase(Locale.ROOT);
        String bestId = null, bestText = "";
        int bestScore = -1;
        while (option.find()) {
            int score = 0;
            for (String word : option.group(2).toLowerCase(Locale.ROOT).split("\\W+")) {
                score += word.length() > 3 && situation.contains(word) ? 1 : 0;
            }
            if (score > bestScore) {
                bestScore = score;
                bestId = option.group(1);
                bestText = option.group(2);
            }
        }
        if (bestId == null) {
            return "I'm not sure what to ask for right now.";
        }
        return "ACTION: " + bestId + "\nHey " + find(SPEAKING_TO, prompt, "you") + "... would you be up for this: "
                + swap(bestText.replaceAll("[.!]+$", ""), FIRST_PERSON).toLowerCase(Locale.ROOT) + "?";
    }

    /** One sentence from the listed events, or NO_MEMORY when only routine noise is left. */
    private static String summary(String user) {
        int start = user.indexOf("Recent priority events:");
        List<String> events = new ArrayList<>();
        for (String line : (start < 0 ? "" : user.substring(start + 23)).split("\n")) {
            String event = line.replaceFirst("^[-*\\d.\\s]*(\\[[^]]*]\\s*)*", "").replaceAll("[.;]+$", "").trim();
            if (event.length() > 3 && !event.toLowerCase(Locale.ROOT).matches(".*\\b(idle|routine|tick|following)\\b.*")) {
                events.add(event);
            }
        }
        if (events.isEmpty()) {
            return "NO_MEMORY";
        }
        return find(Pattern.compile("(?m)^Player: (.+)$"), user, "The player") + " and the companion: "
                + String.join("; ", events.subList(0, Math.min(3, events.size()))) + ".";
    }

    /** The world action the player's words ask for, in the command syntax the prompt lists. */
    private static String command(String said) {
        String lower = said.toLowerCase(Locale.ROOT);
        if (lower.matches(".*\\b(don'?t|do not)\\b.*")) return "";
        if (lower.matches(".*\\b(follow me|come with me|come here)\\b.*")) return "follow";
        if (lower.matches(".*\\b(stay|wait) here\\b.*")) return "stay";
        if (lower.matches(".*\\bstop\\b.*")) return "stop";
        if (lower.matches(".*\\b(go|head) home\\b.*")) return "go_home";
        return lower.matches(".*\\bharvest\\b.*") ? "harvest" : "";
    }

    private static String swap(String text, Map<String, String> map) {
        if (map == ECHO) {
            // "you" as a subject becomes I (marked \u0001 so the word swap leaves it), and "are" beside it am (\u0002).
            text = text.replaceAll("(?i)\\b(?:are|r) (?:you|u)\\b(?!')", "\u0002 \u0001")
                    .replaceAll("(?i)\\b(do|did|can|could|would|will|should|have) (?:you|u)\\b(?!')", "$1 \u0001")
                    .replaceAll("(?i)(^|[,;] ?|\\band |\\bif )(?:you|u) (?:are|r)\\b", "$1\u0001 \u0002")
                    .replaceAll("(?i)(^|[,;] ?|\\band |\\bif )(?:you|u)\\b(?!')", "$1\u0001");
        }
        Matcher word = Pattern.compile("[A-Za-z']+").matcher(text);
        StringBuilder out = new StringBuilder();
        while (word.find()) {
            String found = word.group();
            String replacement = map.getOrDefault(found.toLowerCase(Locale.ROOT), found);
            if (!found.equals("I") && Character.isUpperCase(found.charAt(0))) {
                replacement = cap(replacement);
            }
            word.appendReplacement(out, Matcher.quoteReplacement(replacement));
        }
        word.appendTail(out);
        return out.toString().replace("\u0001", "I").replace("\u0002", "am").trim();
    }

    private static String find(Pattern pattern, String text, String fallback) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1).trim() : fallback;
    }

    private static String cap(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
