/*
 * A fixed, ordered table of the companion's action verbs, each with a usage line and a short
 * description. entries() hands out the table for listing, and isVerb lets
 * CompanionActionService.enqueue accept a queued command by its first word. A verb added here
 * without a matching case in CompanionActionService.run falls through to that method's
 * natural-language fallback.
 */
package com.rentaren.corecompaion.action;

import java.util.List;

/**
 * The companion's world actions: one entry per command verb that CompanionActionService.execute
 * accepts, with its usage line for the help text.
 */
public final class CompanionActionRegistry {
    /**
     * verb is the exact lower-case word that follows the command prefix. usage shows placeholders
     * as <required> and [optional], matching the argument order run parses.
     */
    public record Entry(String verb, String usage, String description) {
    }

    /**
     * List.of makes the table unmodifiable and keeps declaration order. Callers therefore see the
     * verbs in this order and cannot change them. Verbs must be lower case, because both enqueue
     * and run lower-case the typed word before comparing.
     */
    private static final List<Entry> ENTRIES = List.of(
            new Entry("status", "status", "what she is doing, her queue and her last result"),
            new Entry("stop", "stop", "stop the current action, planner goal and queue"),
            new Entry("stay", "stay", "stay where she is"),
            new Entry("follow", "follow [distance]", "follow you, keeping about that many blocks away"),
            new Entry("surface", "surface", "climb out to the surface above her"),
            new Entry("goto", "goto <x> <y> <z>", "walk to a position"),
            new Entry("goto_memory", "goto_memory [name]", "walk to a remembered place (base by default)"),
            new Entry("go_home", "go_home", "walk to the remembered base"),
            new Entry("go_farm", "go_farm [name]", "walk to the remembered farm"),
            new Entry("locations", "locations [all|base|farm|coordinate]", "list remembered places"),
            new Entry("remember_location", "remember_location <base|farm|coordinate> [name]", "remember where you stand"),
            new Entry("locate_village", "locate_village", "tell where the nearest village is"),
            new Entry("sleep_routine", "sleep_routine", "find a free bed nearby and sleep until morning"),
            new Entry("sort_inventory", "sort_inventory", "stack and sort her backpack, tossing throwaway items"),
            new Entry("deposit_items", "deposit_items [item|all] [radius]", "put items into a nearby chest or barrel"),
            new Entry("eat", "eat [item]", "eat something she carries"),
            new Entry("give_item", "give_item <item> [amount]", "bring you items from her backpack"),
            new Entry("drop_item", "drop_item <item> [amount]", "drop items at her feet"),
            new Entry("collect_items", "collect_items [amount] [radius]", "pick up items lying around"),
            new Entry("explore", "explore [radius] [stops]", "wander to a few spots nearby"),
            new Entry("mine", "mine <block|#tag> [amount] [radius]", "mine blocks and keep the drops"),
            new Entry("harvest", "harvest [amount] [radius]", "harvest mature crops and replant them"),
            new Entry("replant", "replant [amount] [radius]", "plant carried seeds on empty farmland"),
            new Entry("defend", "defend [radius]", "guard you from hostile mobs"),
            new Entry("attack_hostiles", "attack_hostiles [amount] [radius]", "fight nearby hostile mobs"),
            new Entry("hunt", "hunt <entity> [amount] [radius]", "hunt animals or mobs and pick up the drops"),
            new Entry("place", "place <block> <x> <y> <z>", "place one block from her backpack"),
            new Entry("build_line", "build_line <block> <x> <y> <z> <direction> <length>", "place a line of blocks"),
            new Entry("preview_template", "preview_template <template> <x> <y> <z> [direction]", "check a structure before building"),
            new Entry("build_template", "build_template <template> <x> <y> <z> [direction]", "build a structure from her backpack"),
            new Entry("structures", "structures", "list the structure templates and what they need"),
            new Entry("inventory_intent", "inventory_intent [status|clear|protect|unprotect|throwaway] [item]", "mark items to keep or toss"),
            new Entry("combat_mode", "combat_mode [passive|defend|assist]", "when she joins fights"),
            new Entry("care_mode", "care_mode [passive|balanced|guard|retreat|full]", "how she weighs guarding against her own safety"),
            new Entry("role", "role [idle|guard|farmer|miner|hauler]", "give her a standing job"),
            new Entry("clear_queue", "clear_queue", "drop her queued actions")
    );

    private CompanionActionRegistry() {
    }

    /**
     * Returns the shared unmodifiable list directly, and no copy is needed since callers cannot
     * alter it.
     */
    public static List<Entry> entries() {
        return ENTRIES;
    }

    /**
     * Checks with an exact, case-sensitive equals over the whole table, so callers must lower-case
     * first, as enqueue does. A null verb returns false rather than throwing.
     */
    public static boolean isVerb(String verb) {
        return ENTRIES.stream().anyMatch(entry -> entry.verb().equals(verb));
    }
}
