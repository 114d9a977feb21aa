package com.rentaren.corecompaion.ollama;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes model leakage (private reasoning, tool tags, action JSON, role labels, literal escapes)
 * before text reaches the player.
 */
public final class CompanionReplySanitizer {
    private static final Pattern THINK_BLOCK = Pattern.compile("(?is)<(think|thinking|reasoning|analysis|scratchpad)>.*?(?:</\\1>|$)");
    /** gpt-oss style channel markup: only the final channel's message is a reply. */
    private static final Pattern FINAL_CHANNEL = Pattern.compile("(?is)<\\|channel\\|>\\s*final\\s*<\\|message\\|>(.*)");
    private static final Pattern SPECIAL_TOKEN = Pattern.compile("<\\|[a-z_]+\\|>");
    private static final Pattern NOTE_LINE = Pattern.compile(
            "(?im)^\\s*(?:\\*\\*)?(?:thoughts?|thinking|analysis|reasoning|scratchpad|internal\\s+notes?|note\\s+to\\s+self)(?:\\*\\*)?\\s*:.*$");
    private static final Pattern CHANNEL_LINE = Pattern.compile("(?im)^\\s*(?:channel|analysis)>.*$");
    private static final Pattern CHANNEL_LABEL = Pattern.compile("(?im)^\\s*(?:final|message|answer|assistant)>\\s*");
    /** [DONE], [COMPLETED], [Tag for tail wagging] and the like. */
    private static final Pattern BRACKET_NOTE = Pattern.compile("\\[(?:[A-Z][A-Z _-]{2,}|(?i:tag|note|action|animation|status)\\b[^\\]]*)\\]");
    private static final Pattern ACTION_JSON = Pattern.compile(
            "(?is)\\{[^{}]*\"(?:action|command|goal|target|tool|name|arguments|success|accepted)\"\\s*:[^{}]*\\}");
    private static final Pattern CODE_FENCE = Pattern.compile("(?s)```[a-z]*\\s*(.*?)```");
    private static final Pattern TOOL_BLOCK = Pattern.compile("(?is)<(tool_call|tool|function_call|function|tool_response)\\b[^>]*>.*?</\\1>");
    private static final Pattern XML_TAG = Pattern.compile("</?[a-zA-Z_][\\w:.-]*(?:\\s[^<>]*)?/?>");
    /** Hidden directive lines (COMPANION_BARITONE:, COMPANION_PLAN: ...) left in text meant to be seen. */
    private static final Pattern DIRECTIVE_LINE = Pattern.compile("(?m)^\\s*COMPANION_[A-Z_]+\\s*[:=].*$");
    private static final Pattern ROLE_LABEL = Pattern.compile(
            "(?im)^\\s*(?:\\*\\*)?(?:assistant|companion|ai|bot|model|reply|response|answer|final\\s+answer|output|spoken\\s+line|line|your\\s+(?:one\\s+short\\s+)?line)(?:\\*\\*)?\\s*:\\s*");
    private static final Pattern ESCAPE = Pattern.compile("\\\\([\"'\\\\/nrt])");

    private CompanionReplySanitizer() {
    }

    /**
     * Strips reasoning and markup but keeps hidden directive lines and JSON, which
     * CompanionActionParser reads next. Null gives "".
     */
    public static String cleanModelReply(String raw) {
        if (raw == null) {
            return "";
        }
        return stripInternalNotes(raw.replace("\r\n", "\n").replace('\r', '\n')).trim();
    }

    /** The text shown and spoken: one line with no leftovers and no "Name:" prefix. Never null. */
    public static String cleanVisibleReply(String visibleReply, String companionName) {
        if (visibleReply == null || visibleReply.isBlank()) {
            return "";
        }
        String text = stripLeakedVisibleLabels(stripLeakedToolTags(stripLeakedActionJson(stripInternalNotes(unescapeVisibleEscapes(visibleReply)))));
        if (companionName != null && !companionName.isBlank()) {
            text = text.replaceAll("(?im)^\\s*\\**" + Pattern.quote(companionName.trim()) + "\\**\\s*:\\s*", "");
        }
        text = text.replaceAll("\\s+", " ").trim();
        // Wrapping quotes around the whole reply.
        if (text.length() > 1 && (text.startsWith("\"") && text.endsWith("\"") || text.startsWith("“") && text.endsWith("”"))) {
            text = text.substring(1, text.length() - 1).trim();
        }
        return text;
    }

    public static String stripInternalNotes(String text) {
        if (text == null) {
            return "";
        }
        String cleaned = text;
        Matcher finalChannel = FINAL_CHANNEL.matcher(cleaned);
        if (finalChannel.find()) {
            cleaned = finalChannel.group(1);
        }
        cleaned = THINK_BLOCK.matcher(cleaned).replaceAll("");
        cleaned = SPECIAL_TOKEN.matcher(cleaned).replaceAll("");
        cleaned = NOTE_LINE.matcher(cleaned).replaceAll("");
        cleaned = CHANNEL_LINE.matcher(cleaned).replaceAll("");
        cleaned = CHANNEL_LABEL.matcher(cleaned).replaceAll("");
        cleaned = BRACKET_NOTE.matcher(cleaned).replaceAll("");
        return cleaned.replaceAll("\n{3,}", "\n\n").trim();
    }

    public static String stripLeakedActionJson(String text) {
        if (text == null) {
            return "";
        }
        String cleaned = CODE_FENCE.matcher(text).replaceAll("$1");
        // Repeated so an object left behind by removing a nested one goes too.
        for (int i = 0; i < 3; i++) {
            String next = ACTION_JSON.matcher(cleaned).replaceAll("");
            if (next.equals(cleaned)) {
                break;
            }
            cleaned = next;
        }
        return cleaned.trim();
    }

    public static String stripLeakedToolTags(String text) {
        if (text == null) {
            return "";
        }
        String cleaned = TOOL_BLOCK.matcher(text).replaceAll("");
        cleaned = DIRECTIVE_LINE.matcher(cleaned).replaceAll("");
        return XML_TAG.matcher(cleaned).replaceAll("").trim();
    }

    public static String stripLeakedVisibleLabels(String text) {
        if (text == null) {
            return "";
        }
        return ROLE_LABEL.matcher(text).replaceAll("").trim();
    }

    /** Turns literal \" \n \t \\ \/ sequences back into the characters they stand for. */
    public static String unescapeVisibleEscapes(String text) {
        if (text == null) {
            return "";
        }
        return ESCAPE.matcher(text).replaceAll(match -> switch (match.group(1)) {
            case "n", "r" -> "\n";
            case "t" -> " ";
            default -> Matcher.quoteReplacement(match.group(1));
        });
    }
}
