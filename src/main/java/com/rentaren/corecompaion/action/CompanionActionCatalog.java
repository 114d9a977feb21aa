/*
 * Turns a free chat line into one of five typed action requests, or into an invalid result with a
 * reason. parse lower-cases the line, strips trailing punctuation, collapses spaces and removes
 * polite openers and closers. It then tries the sleep, go-to, eat, hunt and mine patterns in that
 * order and returns on the first match. Food, creature and block words are resolved through
 * CompanionActionService and the class_7923 registries, and amounts and radii are clamped.
 * playerHelp builds its text from CompanionActionRegistry entries.
 */
package com.rentaren.corecompaion.action;

import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * The player-facing side of the action set: the help text, and a reader that turns a chat line
 * ("mine 3 coal", "go home", "eat some bread", "hunt two cows") or a plain command string into a
 * typed request. Only imperative lines match, so ordinary chat is left alone.
 */
public final class CompanionActionCatalog {
    public sealed interface Request permits EatRequest, HuntEntityRequest, SleepRoutineRequest, MineRequest, GotoMemoryRequest {
    }

    /** itemId is null for "whatever she carries". */
    public record EatRequest(class_2960 itemId) implements Request {
    }

    public record HuntEntityRequest(String entityId, int amount, int radius) implements Request {
    }

    public record SleepRoutineRequest() implements Request {
    }

    /** blockId is a block id or a #block tag. */
    public record MineRequest(String blockId, int amount, int radius) implements Request {
    }

    public record GotoMemoryRequest(String name) implements Request {
    }

    /**
     * valid is true only together with a request; invalid results carry a message and a null
     * request.
     */
    public record ParseResult(boolean valid, Request request, String message) {
        static ParseResult of(Request request) {
            return new ParseResult(true, request, "");
        }

        static ParseResult invalid(String message) {
            return new ParseResult(false, null, message);
        }
    }

    /**
     * Used as group 1 of both HUNT and MINE; amount() maps each spoken alternative to a number.
     */
    private static final String AMOUNT = "(\\d+|a|an|one|two|three|four|five|six|seven|eight|nine|ten|some|a few|a couple of|a couple|several)";
    /**
     * Strips an optional hey/ok/okay greeting and any run of please/can you-style openers, so
     * "hey, can you please mine coal" reaches the patterns as "mine coal".
     */
    private static final Pattern POLITE = Pattern.compile("^(?:(?:hey|ok|okay)\\b[ ,!]*)?(?:(?:please|can you|could you|would you|will you)\\s+)*");
    /**
     * Group 1 is the food, at most two words after an optional article; it is absent when the line
     * is only the verb, as in "snack".
     */
    private static final Pattern EAT = Pattern.compile("^(?:eat|have a snack|grab a bite|snack)(?:\\s+(?:a|an|some|the|your|my)?\\s*([a-z_:]+(?:\\s[a-z_]+)?))?$");
    private static final Pattern SLEEP = Pattern.compile("^(?:sleep|sleep_routine|(?:go\\s+)?(?:to|head to|off to)\\s+(?:bed|sleep)|get (?:some )?sleep|time (?:for|to) (?:bed|sleep)|let'?s (?:go )?(?:to )?(?:bed|sleep)|lie down and sleep)$");
    /**
     * Groups: 1 is the spoken amount, 2 the creature word (lazy, so trailing numbers go to 3 and
     * 4), 3 a numeric amount and 4 the radius; "kill zombies 5 10" gives group 2 "zombies", 3 "5"
     * and 4 "10".
     */
    private static final Pattern HUNT = Pattern.compile("^(?:go\\s+(?:and\\s+)?)?(?:hunt|kill|slay)\\s+(?:" + AMOUNT + "\\s+)?([a-z_:]+?)(?:\\s+(\\d+))?(?:\\s+(\\d+))?$");
    /**
     * Same group layout as HUNT, but the block may be two words or a #tag and may be followed by
     * "block" or "blocks".
     */
    private static final Pattern MINE = Pattern.compile("^(?:go\\s+(?:and\\s+)?)?(?:mine|dig(?: up)?|collect|gather|chop(?: down)?|cut(?: down)?|get(?: me)?|fetch(?: me)?|bring me)\\s+(?:" + AMOUNT + "\\s+)?(?:blocks? of\\s+)?([#a-z_:]+(?:\\s[a-z_]+)?)(?:\\s+blocks?)?(?:\\s+(\\d+))?(?:\\s+(\\d+))?$");
    /**
     * Group 1 is a name after goto_memory, group 2 one of home, base, house or farm; go_home and
     * go_farm match with neither group set.
     */
    private static final Pattern GOTO_MEMORY = Pattern.compile("^(?:goto_memory\\s+(\\S+)|go_home|go_farm|(?:go|head|walk|run|return|come|get)\\s+(?:back\\s+)?(?:to\\s+)?(?:the\\s+|my\\s+|our\\s+|your\\s+)?(home|base|house|farm))$");
    /**
     * Keys are compared after resolveBlockName strips a minecraft: prefix, an _ore or _ores ending
     * and an earlier _block or _blocks ending.
     */
    private static final Map<String, String> BLOCK_WORDS = Map.ofEntries(
            Map.entry("coal", "#minecraft:coal_ores"), Map.entry("iron", "#minecraft:iron_ores"),
            Map.entry("copper", "#minecraft:copper_ores"), Map.entry("gold", "#minecraft:gold_ores"),
            Map.entry("redstone", "#minecraft:redstone_ores"), Map.entry("lapis", "#minecraft:lapis_ores"),
            Map.entry("diamond", "#minecraft:diamond_ores"), Map.entry("diamonds", "#minecraft:diamond_ores"),
            Map.entry("emerald", "#minecraft:emerald_ores"), Map.entry("wood", "#minecraft:logs"),
            Map.entry("log", "#minecraft:logs"), Map.entry("logs", "#minecraft:logs"),
            Map.entry("tree", "#minecraft:logs"), Map.entry("trees", "#minecraft:logs"));

    private CompanionActionCatalog() {
    }

    public static String playerHelp() {
        // One line per entry, in the order CompanionActionRegistry.entries() returns them.
        StringBuilder help = new StringBuilder("Companion world actions (/corecompaion action <command>):");
        for (CompanionActionRegistry.Entry entry : CompanionActionRegistry.entries()) {
            help.append("\n  ").append(entry.usage()).append(" - ").append(entry.description());
        }
        return help.toString();
    }

    public static ParseResult parse(String text) {
        if (text == null || text.isBlank()) {
            return ParseResult.invalid("Nothing to parse.");
        }
        // Example: "  Mine  3 Coal!! " becomes "mine 3 coal".
        String line = text.toLowerCase(Locale.ROOT).trim().replaceAll("[.!?]+$", "").replaceAll("\\s+", " ");
        // Removes one trailing please, "for me" or "now" after the opener is gone; the final trim
        // clears the leftover space.
        line = POLITE.matcher(line).replaceFirst("").replaceFirst("\\s+(?:please|for me|now)$", "").trim();
        // Order matters: SLEEP and GOTO_MEMORY run before MINE, whose "get" verb would otherwise
        // read "get some sleep" as mining "sleep" and "get home" as mining "home".
        Matcher matcher = SLEEP.matcher(line);
        if (matcher.matches()) {
            return ParseResult.of(new SleepRoutineRequest());
        }
        matcher = GOTO_MEMORY.matcher(line);
        if (matcher.matches()) {
            // Group 1 wins, then group 2; with neither set the line was go_farm or go_home. home
            // and house then become base, so "go back home" gives GotoMemoryRequest("base").
            String name = matcher.group(1) != null ? matcher.group(1) : matcher.group(2) != null ? matcher.group(2) : line.equals("go_farm") ? "farm" : "base";
            return ParseResult.of(new GotoMemoryRequest(name.equals("home") || name.equals("house") ? "base" : name));
        }
        matcher = EAT.matcher(line);
        if (matcher.matches()) {
            String item = matcher.group(1);
            // Generic words leave the choice to her, signalled by a null itemId.
            if (item == null || item.matches("something|anything|food|snack|bite|something to eat")) {
                return ParseResult.of(new EatRequest(null));
            }
            // Spaces become underscores, so "baked potato" is looked up as baked_potato; when that
            // fails a trailing s is dropped for a second try, so "apples" is looked up again as
            // apple.
            String id = CompanionActionService.resolveItemId(item.replace(' ', '_'));
            if (id == null && item.endsWith("s")) {
                id = CompanionActionService.resolveItemId(item.substring(0, item.length() - 1).replace(' ', '_'));
            }
            return id == null ? ParseResult.invalid("Unknown food `" + item + "`.") : ParseResult.of(new EatRequest(class_2960.method_12829(id)));
        }
        matcher = HUNT.matcher(line);
        if (matcher.matches()) {
            String entity = resolveEntityId(matcher.group(2));
            if (entity == null) {
                return ParseResult.invalid("Unknown creature `" + matcher.group(2) + "`.");
            }
            // Without a numeric group 3, the spoken amount decides, and a bare plural defaults to
            // 3: "hunt cows" asks for 3, "hunt a cow" for 1, "kill 2 zombies" for 2 through
            // amount()'s digit branch.
            int amount = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : amount(matcher.group(1), matcher.group(2).endsWith("s") ? 3 : 1);
            // Radius defaults to 24; the amount is then clamped to 1..16 and the radius to 1..48,
            // so "kill 50 zombies" asks for 16.
            int radius = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 24;
            return ParseResult.of(new HuntEntityRequest(entity, clamp(amount, 1, 16), clamp(radius, 1, 48)));
        }
        matcher = MINE.matcher(line);
        if (matcher.matches()) {
            String block = resolveBlockName(matcher.group(2));
            if (block == null) {
                return ParseResult.invalid("Unknown block `" + matcher.group(2) + "`.");
            }
            // Same rules as hunting, with a plural default of 4 and the amount capped at 32, so
            // "mine logs" asks for 4.
            int amount = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : amount(matcher.group(1), matcher.group(2).endsWith("s") ? 4 : 1);
            int radius = matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : 24;
            return ParseResult.of(new MineRequest(block, clamp(amount, 1, 32), clamp(radius, 1, 48)));
        }
        return ParseResult.invalid("Not an action request.");
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns the fallback for null or any unlisted word that is not all digits.
     */
    private static int amount(String word, int fallback) {
        if (word == null) {
            return fallback;
        }
        return switch (word) {
            case "a", "an", "one" -> 1;
            case "two", "a couple", "a couple of" -> 2;
            case "three", "a few" -> 3;
            case "four", "some", "several" -> 4;
            case "five" -> 5;
            case "six" -> 6;
            case "seven" -> 7;
            case "eight" -> 8;
            case "nine" -> 9;
            case "ten" -> 10;
            default -> word.matches("\\d+") ? Integer.parseInt(word) : fallback;
        };
    }

    /**
     * A block id or #tag for loose words: "coal" gives #minecraft:coal_ores, "oak logs" gives
     * minecraft:oak_log, "stone" gives minecraft:stone. Null when nothing fits.
     */
    public static String resolveBlockName(String words) {
        if (words == null || words.isBlank()) {
            return null;
        }
        String raw = words.trim().toLowerCase(Locale.ROOT);
        // A #tag is returned as written when the part after # parses; whether the tag exists is
        // not checked here.
        if (raw.startsWith("#")) {
            return class_2960.method_12829(raw.substring(1)) == null ? null : raw;
        }
        String joined = raw.replace(' ', '_');
        // Names ending in _ore skip the exact lookup: "iron_ore" falls through to the word table
        // and gives #minecraft:iron_ores rather than one block.
        class_2960 exact = joined.endsWith("_ore") ? null : class_2960.method_12829(joined);
        // Air is refused, so "air" never becomes a mining target.
        if (exact != null && class_7923.field_41175.method_10250(exact) && !exact.method_12832().equals("air")) {
            return exact.toString();
        }
        // Drops a trailing _block or _blocks, as in "stone blocks", before the word table and the
        // candidate forms are tried.
        joined = joined.replaceFirst("_blocks?$", "");
        String word = joined.replaceFirst("^minecraft:", "").replaceFirst("_ores?$", "");
        if (BLOCK_WORDS.containsKey(word)) {
            return BLOCK_WORDS.get(word);
        }
        // Candidates in order: as given, singular, with _ore, and singular with _ore; the first
        // that names a registered block other than air wins.
        for (String candidate : new String[] {joined, joined.replaceFirst("s$", ""), joined + "_ore", joined.replaceFirst("s$", "") + "_ore"}) {
            class_2960 id = class_2960.method_12829(candidate);
            if (id != null && class_7923.field_41175.method_10250(id) && !candidate.endsWith("air")) {
                return id.toString();
            }
        }
        return null;
    }

    public static String resolveEntityId(String word) {
        if (word == null || word.isBlank()) {
            return null;
        }
        String raw = word.trim().toLowerCase(Locale.ROOT).replace(' ', '_');
        // Tries the word, then without a trailing s, then without a trailing es, so "cows" finds
        // cow on the second try and "foxes" finds fox on the third.
        for (String candidate : new String[] {raw, raw.replaceFirst("s$", ""), raw.replaceFirst("es$", "")}) {
            class_2960 id = class_2960.method_12829(candidate);
            if (id != null && class_7923.field_41177.method_10250(id)) {
                return id.toString();
            }
        }
        return null;
    }
}
