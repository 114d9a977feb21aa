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
    private static final Pattern OPTION = Pattern.compile("(?m)^- ([a-z0-9_]+): (.+)$");
    private static final Pattern GREETING = Pattern.compile("(?i)^\\s*(hi|hey|hello|yo|hiya|heya|sup|good (morning|afternoon|evening))\\b");
    private static final Pattern FLIRT = Pattern.compile("(?i)\\b(cute|pretty|beautiful|adorable|lovely|gorgeous|i like you)\\b");
    private static final Pattern INSTRUCTION = Pattern.compile("(?i)in character|your own words|^(acknowledge|tell them|say it|let them|greet|choose|reply)");
    private static final Map<String, String> PLAYER_TO_COMPANION = Map.ofEntries(
            Map.entry("i", "you"), Map.entry("me", "you"), Map.entry("my", "your"), Map.entry("mine", "yours"),
            Map.entry("myself", "yourself"), Map.entry("am", "are"), Map.entry("i'm", "you're"), Map.entry("i've", "you've"),
            Map.entry("i'll", "you'll"), Map.entry("you", "me"), Map.entry("your", "my"), Map.entry("yours", "mine"),
            Map.entry("yourself", "myself"), Map.entry("you're", "I'm"), Map.entry("you've", "I've"), Map.entry("you'll", "I'll"),
            Map.entry("u", "me"), Map.entry("ur", "my"));
    private static final Map<String, String> SITUATION_TO_SPEECH = Map.ofEntries(
            Map.entry("you", "I"), Map.entry("your", "my"), Map.entry("yours", "mine"), Map.entry("yourself", "myself"),
            Map.entry("you're", "I'm"), Map.entry("you've", "I've"), Map.entry("you'll", "I'll"), Map.entry("are", "am"),
            Map.entry("they", "you"), Map.entry("them", "you"), Map.entry("their", "your"), Map.entry("theirs", "yours"),
            Map.entry("they're", "you're"), Map.entry("themselves", "yourself"));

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
        String companion = find(COMPANION, prompt, "I");
        Matcher current = CURRENT_LINE.matcher(prompt);
        String reply;
        String said = "";
        if (current.find()) {
            String line = current.group(1);
            int colon = line.indexOf(": ");
            String player = colon > 0 ? line.substring(0, colon) : "you";
            said = colon > 0 ? line.substring(colon + 2) : line;
            reply = replyTo(player, said);
        } else {
            Matcher situation = SITUATION.matcher(prompt);
            String text = situation.find() ? situation.group(1) : lastLine(user);
            reply = speakSituation(text, find(SPEAKING_TO, prompt, ""), companion);
        }
        StringBuilder out = new StringBuilder(reply);
        if (prompt.contains("COMPANION_EXPRESSION")) {
            String lower = (said + " " + reply).toLowerCase(Locale.ROOT);
            out.append("\nCOMPANION_EXPRESSION: ").append(lower.matches(".*\\b(sad|sorry|died|dead|hurt|lost|dislike|not like)\\b.*") ? "sad"
                    : lower.matches(".*\\b(danger|creeper|zombie|careful|hostile|attack)\\b.*") ? "alert"
                    : lower.matches(".*(!|\\b(great|love|favorite|welcome|good to see|sweet)\\b).*") ? "happy" : "neutral");
        }
        String command = prompt.contains("COMPANION_BARITONE") && !prompt.contains("Do not output COMPANION_BARITONE") ? command(said) : "";
        if (!command.isEmpty()) {
            out.append("\nCOMPANION_BARITONE: ").append(command);
        }
        return out.toString();
    }

    /** The player's line, said back in the companion's voice. */
    private static String replyTo(String player, String said) {
        String echo = swap(said.replaceAll("[?!.]+$", ""), PLAYER_TO_COMPANION);
        int pick = Math.floorMod(said.hashCode(), 3);
        if (GREETING.matcher(said).find()) {
            return "Hey " + player + "! Good to see you." + (echo.split("\\s+").length > 2 ? " And " + echo + ", huh?" : "");
        }
        if (FLIRT.matcher(said).find()) {
            return "*smiles and looks away* " + capitalize(echo) + "? Keep talking like that, " + player + ", and I might start believing it.";
        }
        if (said.trim().endsWith("?")) {
            return switch (pick) {
                case 0 -> capitalize(echo) + "? Good question, " + player + ". Give me a second to think it over.";
                case 1 -> "Hmm, " + echo + "? Honestly, I'd have to take a closer look first.";
                default -> "You're asking " + echo + "? Let me think about that one.";
            };
        }
        return switch (pick) {
            case 0 -> "So " + echo + ". I'm glad you told me, " + player + ".";
            case 1 -> capitalize(echo) + "? Huh. Tell me more.";
            default -> "Mm, " + echo + ". I'll keep that in mind.";
        };
    }

    /** A second-person situation ("You're about to eat bread. Acknowledge it...") spoken in first person. */
    private static String speakSituation(String situation, String player, String companion) {
        String meaning = situation.contains("that: ") ? situation.substring(situation.indexOf("that: ") + 6) : situation;
        List<String> kept = new ArrayList<>();
        for (String sentence : meaning.split("(?<=[.!?])\\s+")) {
            if (!sentence.isBlank() && !INSTRUCTION.matcher(sentence).find()) {
                kept.add(sentence.trim());
            }
        }
        String text = String.join(" ", kept.isEmpty() ? List.of(meaning) : kept)
                .replaceAll("(?i)\\bthe player\\b", "you");
        if (!player.isBlank()) {
            text = text.replaceAll("\\b" + Pattern.quote(player) + "\\b", "you");
        }
        text = capitalize(swap(text, SITUATION_TO_SPEECH));
        String lower = situation.toLowerCase(Locale.ROOT);
        if (lower.contains("first time you remember")) {
            return "Hi, I'm " + companion + ". " + text;
        }
        if (lower.contains("logged back in") || lower.contains("joined")) {
            return "Hey, welcome back! " + text;
        }
        return text;
    }

    /** Picks the option that shares most words with the situation and asks for it. */
    private static String choice(String prompt) {
        Matcher option = OPTION.matcher(prompt);
        String situation = find(SITUATION, prompt, "").toLowerCase(Locale.ROOT);
        String bestId = null;
        String bestText = "";
        int bestScore = -1;
        while (option.find()) {
            int score = 0;
            for (String word : option.group(2).toLowerCase(Locale.ROOT).split("\\W+")) {
                if (word.length() > 3 && situation.contains(word)) {
                    score++;
                }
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
        String player = find(SPEAKING_TO, prompt, "");
        String ask = swap(bestText.replaceAll("[.!]+$", ""), SITUATION_TO_SPEECH).toLowerCase(Locale.ROOT);
        return "ACTION: " + bestId + "\nHey" + (player.isBlank() ? "" : " " + player) + "... would you be up for this: " + ask + "?";
    }

    /** One sentence from the listed events, or NO_MEMORY when there are none worth keeping. */
    private static String summary(String user) {
        int start = user.indexOf("Recent priority events:");
        String events = start < 0 ? "" : user.substring(start + "Recent priority events:".length()).trim();
        List<String> lines = new ArrayList<>();
        for (String line : events.split("\n")) {
            String cleaned = line.replaceFirst("^[-*\\d.\\s]*(\\[[^]]*]\\s*)*", "").trim();
            if (!cleaned.isBlank() && !cleaned.equalsIgnoreCase("none") && !cleaned.equals("...")
                    && !cleaned.toLowerCase(Locale.ROOT).matches(".*\\b(idle|routine|tick|following)\\b.*")) {
                lines.add(cleaned.replaceAll("[.;]+$", ""));
            }
        }
        if (lines.isEmpty()) {
            return "NO_MEMORY";
        }
        String player = find(Pattern.compile("(?m)^Player: (.+)$"), user, "The player");
        String sentence = player + " and the companion: " + String.join("; ", lines.subList(0, Math.min(3, lines.size())));
        String[] words = sentence.split("\\s+");
        return (words.length > 44 ? String.join(" ", java.util.Arrays.copyOf(words, 44)) : sentence) + ".";
    }

    /** World action the player's words ask for, in the command syntax the prompt lists. */
    private static String command(String said) {
        String lower = said.toLowerCase(Locale.ROOT);
        if (lower.matches(".*\\b(don'?t|do not|stop following)\\b.*") && !lower.matches(".*\\bstop\\b\\W*$")) {
            return "";
        }
        if (lower.matches(".*\\b(follow me|come with me|come here)\\b.*")) return "follow";
        if (lower.matches(".*\\b(stay|wait here|stay here)\\b.*")) return "stay";
        if (lower.matches(".*\\bstop\\b.*")) return "stop";
        if (lower.matches(".*\\b(go home|head home)\\b.*")) return "go_home";
        if (lower.matches(".*\\b(sort your inventory|sort inventory)\\b.*")) return "sort_inventory";
        if (lower.matches(".*\\b(harvest)\\b.*")) return "harvest";
        return "";
    }

    private static String swap(String text, Map<String, String> map) {
        if (map == PLAYER_TO_COMPANION) {
            // "you" as a subject becomes I (marked \u0001 so the word swap leaves it), "are" next to it am (\u0002).
            text = text.replaceAll("(?i)\\b(?:are|r) (?:you|u)\\b", "\u0002 \u0001")
                    .replaceAll("(?i)\\bwere (?:you|u)\\b", "was \u0001")
                    .replaceAll("(?i)\\b(do|did|can|could|would|will|should|have|shall) (?:you|u)\\b", "$1 \u0001")
                    .replaceAll("(?i)(^|[,;] ?|\\band |\\bif )(?:you|u) (?:are|r)\\b", "$1\u0001 \u0002")
                    .replaceAll("(?i)(^|[,;] ?|\\band |\\bif )(?:you|u)\\b", "$1\u0001");
        } else {
            text = text.replaceAll("(?i)\\bthey are\\b", "you \u0003");
        }
        Matcher word = Pattern.compile("[A-Za-z']+").matcher(text);
        StringBuilder out = new StringBuilder();
        while (word.find()) {
            String replacement = map.get(word.group().toLowerCase(Locale.ROOT));
            if (replacement != null && Character.isUpperCase(word.group().charAt(0)) && !replacement.startsWith("I")) {
                replacement = capitalize(replacement);
            }
            word.appendReplacement(out, Matcher.quoteReplacement(replacement == null ? word.group() : replacement));
        }
        word.appendTail(out);
        return out.toString().replace("\u0001", "I").replace("\u0002", "am").replace("\u0003", "are").trim();
    }

    private static String find(Pattern pattern, String text, String fallback) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1).trim() : fallback;
    }

    private static String lastLine(String text) {
        String[] lines = text.strip().split("\n");
        for (int i = lines.length - 1; i >= 0; i--) {
            if (!lines[i].isBlank() && !lines[i].trim().endsWith(":")) {
                return lines[i].trim();
            }
        }
        return text.strip();
    }

    private static String capitalize(String text) {
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
