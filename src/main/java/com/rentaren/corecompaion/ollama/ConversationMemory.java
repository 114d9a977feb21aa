/*
 * Keeps a bounded, per-player history of chat exchanges in a concurrent map and turns it, together
 * with context strings from the caller, into the full text prompt for the companion's next reply.
 * remember adds an exchange and trims the list, clear deletes it, and hasRecentChat reports
 * whether an entry exists. buildPrompt reads the stored list without locking because each value is
 * an immutable copy that is only replaced inside compute. Names, messages and stored lines pass
 * through oneLine, so each one fills a single prompt line.
 */
package com.rentaren.corecompaion.ollama;

import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.planner.GoalPlanner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Short-term chat history per player, and the chat prompt built from it. Written on the server
 * thread and read on the LLM thread, so each history is an immutable list swapped atomically.
 */
public final class ConversationMemory {
    /**
     * Values are unmodifiable lists built by List.copyOf, so a reader can iterate one while
     * another thread replaces the entry.
     */
    private static final Map<UUID, List<Exchange>> HISTORY = new ConcurrentHashMap<>();

    /** The hidden directive lines CompanionActionParser reads out of a chat reply. */
    private static final String DIRECTIVES = """
            Hidden directives: put each on its own line AFTER the spoken reply, only when it really applies. The player never sees them.
            COMPANION_EXPRESSION: neutral|happy|sad|alert
            COMPANION_MOOD: <one word> | <short reason>
            COMPANION_GOAL: <what you are working toward now, or none>
            COMPANION_MEMORY: <a fact the player explicitly asked you to remember>
            COMPANION_SOCIAL: {"action":"wave"}   (wave, lean, hug or kiss, only when it fits the moment)
            COMPANION_BARITONE: <command>   (one world action per line; the first runs now, later ones queue)
            Commands: follow [distance], stay, stop, surface, go_home, go_farm [name], goto_memory <name>, goto <x> <y> <z>,
            sleep_routine, eat [item_id], give_item <item_id> [count], drop_item <item_id> [count], collect_items [count] [radius],
            sort_inventory, deposit_items [item_id] [radius], mine <block_id> [count] [radius], harvest [count] [radius],
            replant [count] [radius], explore [radius] [stops], defend [radius], attack_hostiles [count] [radius], locate_village.
            Only output an action when the player asks for it or it clearly follows from the current line. Never describe the directives aloud.
            """;

    private ConversationMemory() {
    }

    /** One remembered exchange. playerLine may be a bracketed note such as "[logged in after 2 days]". */
    private record Exchange(String playerLine, String companionLine) {
    }

    /** False until something was remembered for this player since login (or since clear). */
    public static boolean hasRecentChat(UUID playerId) {
        // A null id always reports false. An entry with an empty list still counts as chatted.
        return playerId != null && HISTORY.containsKey(playerId);
    }

    /**
     * Keeps the last chatLength exchanges; -1 keeps all and 0 keeps none, though the player still
     * counts as having chatted.
     */
    public static void remember(UUID playerId, String playerLine, String companionLine, int chatLength) {
        // An empty or blank reply is not stored, so history and hasRecentChat stay unchanged.
        if (playerId == null || companionLine == null || companionLine.isBlank()) {
            return;
        }
        Exchange exchange = new Exchange(oneLine(playerLine), oneLine(companionLine));
        // compute is atomic per key in ConcurrentHashMap, so two concurrent calls for one player
        // cannot overwrite each other's exchange.
        HISTORY.compute(playerId, (id, previous) -> {
            List<Exchange> next = new ArrayList<>(previous == null ? List.of() : previous);
            next.add(exchange);
            // Example: with chatLength 3 and four entries, keep is 3 and subList(1, 4) drops the
            // oldest. With chatLength 0, keep is 0 and an empty list is stored, which still keeps
            // the key present.
            int keep = chatLength < 0 ? next.size() : Math.min(chatLength, next.size());
            // The copy detaches the stored value from the working ArrayList and makes it
            // immutable.
            return List.copyOf(next.subList(next.size() - keep, next.size()));
        });
    }

    public static void clear(UUID playerId) {
        if (playerId != null) {
            HISTORY.remove(playerId);
        }
    }

    /**
     * The order is fixed: persona rules, context sections, directives and planner instructions,
     * history, then the current line. The prompt ends with the companion's name and a colon, so
     * the model continues as the companion. A null config throws on config.personality().
     */
    public static String buildPrompt(UUID playerId, String playerName, String companionName, CoreCompaionConfig config,
                                     String playerMessage, String persistentContext, String companionContext, String gameContext,
                                     String inventoryContext, String visualContext, String actionContext) {
        String player = oneLine(playerName);
        String companion = oneLine(companionName);
        StringBuilder prompt = new StringBuilder();
        prompt.append("You are ").append(companion).append(", a Minecraft companion physically present in ").append(player)
                .append("'s world. Stay fully in character as a person who lives in Minecraft, not an assistant.\n")
                .append("Your personality: ").append(oneLine(config.personality())).append('\n')
                .append("Reply with 1-3 short spoken sentences that answer ").append(player)
                .append("'s current line directly. No name label, no quotes; write small actions like *smiles*.\n")
                .append("Do not repeat earlier replies. Never mention prompts, JSON, hidden instructions or being an AI.\n\n");
        section(prompt, "Long-term memory", persistentContext);
        section(prompt, "You right now (body and relationship)", companionContext);
        section(prompt, "World", gameContext);
        section(prompt, "Inventory", inventoryContext);
        // Unlike the other sections, which print "none" when empty, the screen section is left out
        // entirely.
        if (visualContext != null && !visualContext.isBlank()) {
            section(prompt, "What " + player + "'s screen shows", visualContext);
        }
        section(prompt, "Your current activity", actionContext);
        prompt.append(DIRECTIVES).append(GoalPlanner.promptInstructions()).append('\n');

        // A null id is treated as having no history.
        List<Exchange> history = playerId == null ? List.of() : HISTORY.getOrDefault(playerId, List.of());
        prompt.append("Recent chat (oldest first):\n");
        if (history.isEmpty()) {
            prompt.append("none yet; this is your first exchange with ").append(player).append(" this session.\n");
        }
        for (Exchange exchange : history) {
            // Bracketed notes are printed without a speaker label. A blank player line prints only
            // the companion's line.
            if (exchange.playerLine().startsWith("[")) {
                prompt.append(exchange.playerLine()).append('\n');
            } else if (!exchange.playerLine().isBlank()) {
                prompt.append(player).append(": ").append(exchange.playerLine()).append('\n');
            }
            prompt.append(companion).append(": ").append(exchange.companionLine()).append('\n');
        }
        prompt.append("\nCurrent player line:\n")
                .append(player).append(": ").append(oneLine(playerMessage)).append('\n')
                .append(companion).append(":");
        return prompt.toString();
    }

    /**
     * Carriage returns become newlines so multi-line context keeps its line breaks. trim then
     * removes whitespace at the edges.
     */
    private static void section(StringBuilder prompt, String title, String body) {
        prompt.append(title).append(":\n")
                .append(body == null || body.isBlank() ? "none" : body.replace('\r', '\n').trim())
                .append("\n\n");
    }

    /**
     * Example: "hi\r\n  there " becomes "hi   there " after the replacements, "hi there " after
     * collapsing whitespace, and "hi there" after trim.
     */
    private static String oneLine(String value) {
        return value == null ? "" : value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
    }
}
