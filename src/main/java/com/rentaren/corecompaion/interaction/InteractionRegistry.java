/*
 * Keeps every interaction definition in one static map keyed by id, in the order each id was first
 * added. The iteration order matters because all() and orderIndex both read it. registerBuiltins
 * fills the map through register, and clear empties it, so the two can be called in turn to
 * rebuild the set. Lookups go through get, which returns an Optional rather than null for an
 * unknown id.
 */
package com.rentaren.corecompaion.interaction;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Central registry of all interaction definitions, kept in registration
 * order.
 */
public final class InteractionRegistry {

    /**
     * A LinkedHashMap keeps insertion order. Putting an id that is already present replaces its
     * definition but leaves it in its first slot, so orderIndex for that id does not change.
     */
    private static final Map<String, InteractionDefinition> REGISTRY = new LinkedHashMap<>();

    private InteractionRegistry() {
    }

    /** Registers a single interaction definition. */
    public static void register(InteractionDefinition definition) {
        // The key comes from definition.id(), so a null definition throws here. A second
        // definition with the same id silently replaces the first.
        REGISTRY.put(definition.id(), definition);
    }

    /** Clears all registered interactions. */
    public static void clear() {
        // After this call, get returns empty and orderIndex returns Integer.MAX_VALUE for every id
        // until the definitions are registered again.
        REGISTRY.clear();
    }

    /** Returns the interaction definition with the given id. */
    public static Optional<InteractionDefinition> get(String id) {
        // An id that was never registered, or was removed by clear, gives Optional.empty() instead
        // of null.
        return Optional.ofNullable(REGISTRY.get(id));
    }

    /** Returns all registered interaction definitions in registration order. */
    public static Collection<InteractionDefinition> all() {
        // This is a read-only view backed by the map, not a copy. Later register or clear calls
        // show through it, and callers cannot add or remove entries via it.
        return Collections.unmodifiableCollection(REGISTRY.values());
    }

    /** Returns the insertion order of a definition. */
    public static int orderIndex(String id) {
        // This is a linear scan in insertion order. After registerBuiltins, "talk" gives 0,
        // "offer_food" gives 1 and "relationship_panel" gives 2.
        int idx = 0;
        for (String key : REGISTRY.keySet()) {
            if (key.equals(id)) {
                return idx;
            }
            idx++;
        }
        // An unknown id, including null, gets Integer.MAX_VALUE, so it sorts after every
        // registered one.
        return Integer.MAX_VALUE;
    }

    /** Registers the built-in interaction set. */
    public static void registerBuiltins() {
        // ---- Social interactions ----
        register(new InteractionDefinition(
                "talk", "Talk", "social",
                7.0D, 20, RelationshipLevel.STRANGER,
                null, false, null
        ));
        // Range is in blocks and cooldown is in ticks. Offering food needs the player within 3
        // blocks, against 7 for talking, and waits 30 ticks (about 1.5 s at 20 ticks per second)
        // between uses.
        register(new InteractionDefinition(
                "offer_food", "Offer Food", "social",
                3.0D, 30, RelationshipLevel.STRANGER,
                null, false, null
        ));
        // A cooldown of 0 matches NO_COOLDOWN. InteractionCooldowns.consume stores nothing when
        // cooldownTicks is not positive, so this entry is always ready.
        register(new InteractionDefinition(
                "relationship_panel", "Relationship", "social",
                7.0D, 0, RelationshipLevel.STRANGER,
                null, false, null
        ));

        // ---- Command, panel and job interactions -----------------------
        register(new InteractionDefinition(
                "follow_me", "Follow Me", "command",
                7.0D, 20, RelationshipLevel.FRIEND,
                null, false, null
        ));
        // With neither an emote id nor an action command, isSpecialInteraction returns true, as it
        // does for follow_me.
        register(new InteractionDefinition(
                "stay_here", "Stay Here", "command",
                7.0D, 20, RelationshipLevel.FRIEND,
                null, false, null
        ));
        // The form with an action command sets actionCommand to "defend 16", making this a
        // command interaction.
        register(new InteractionDefinition(
                "guard_me", "Guard Me", "command",
                7.0D, 60, RelationshipLevel.FRIEND,
                null, false, null, "defend 16"
        ));
        // The short 10-tick cooldown lets the status command be repeated quickly, while
        // stop_action and clear_queue below wait 20 ticks.
        register(new InteractionDefinition(
                "action_status", "Action Status", "command",
                7.0D, 10, RelationshipLevel.FRIEND,
                null, false, null, "status"
        ));
        register(new InteractionDefinition(
                "stop_action", "Stop Action", "command",
                7.0D, 20, RelationshipLevel.FRIEND,
                null, false, null, "stop"
        ));
        register(new InteractionDefinition(
                "clear_queue", "Clear Queue", "command",
                7.0D, 20, RelationshipLevel.FRIEND,
                null, false, null, "clear_queue"
        ));
        // All four panel entries are special interactions that need FRIEND. Three have no
        // cooldown; only action_queue_panel waits 10 ticks.
        register(new InteractionDefinition(
                "open_inventory", "Open Inventory", "panels",
                7.0D, 0, RelationshipLevel.FRIEND,
                null, false, null
        ));
        register(new InteractionDefinition(
                "job_board", "Job Board", "panels",
                7.0D, 0, RelationshipLevel.FRIEND,
                null, false, null
        ));
        register(new InteractionDefinition(
                "action_queue_panel", "Action Queue", "panels",
                7.0D, 10, RelationshipLevel.FRIEND,
                null, false, null
        ));
        register(new InteractionDefinition(
                "structure_browser", "Structures", "panels",
                7.0D, 0, RelationshipLevel.FRIEND,
                null, false, null
        ));
        // Job entries carry their command text as given, such as "plan wood_run". A longer job
        // like mining_expedition gets 120 ticks against 80 for the others.
        register(new InteractionDefinition(
                "wood_run", "Wood Run", "jobs",
                7.0D, 80, RelationshipLevel.FRIEND,
                null, false, null, "plan wood_run"
        ));
        register(new InteractionDefinition(
                "mining_expedition", "Mining Sweep", "jobs",
                7.0D, 120, RelationshipLevel.FRIEND,
                null, false, null, "plan mining_expedition"
        ));
        // Unlike its neighbours this job has no action command, so isSpecialInteraction is true.
        // The same holds for patrol_base.
        register(new InteractionDefinition(
                "farm_deposit", "Farm + Deposit", "jobs",
                7.0D, 80, RelationshipLevel.FRIEND,
                null, false, null
        ));
        register(new InteractionDefinition(
                "torch_path", "Torch Path", "jobs",
                7.0D, 80, RelationshipLevel.FRIEND,
                null, false, null, "plan torch_path"
        ));
        register(new InteractionDefinition(
                "patrol_base", "Patrol Base", "jobs",
                7.0D, 80, RelationshipLevel.FRIEND,
                null, false, null
        ));
        register(new InteractionDefinition(
                "return_deposit", "Return + Deposit", "jobs",
                7.0D, 80, RelationshipLevel.FRIEND,
                null, false, null, "plan return_and_deposit"
        ));
        // The whole string "deposit_items all 8" is stored as one actionCommand.
        register(new InteractionDefinition(
                "deposit_items", "Deposit Items", "jobs",
                7.0D, 40, RelationshipLevel.FRIEND,
                null, false, null, "deposit_items all 8"
        ));
        register(new InteractionDefinition(
                "sort_inventory", "Sort Backpack", "jobs",
                7.0D, 40, RelationshipLevel.FRIEND,
                null, false, null, "sort_inventory"
        ));

        // ---- Shared memory waypoints ----------------------------------
        register(new InteractionDefinition(
                "remember_base", "Remember Base", "memory",
                7.0D, 40, RelationshipLevel.FRIEND,
                null, false, null, "remember base"
        ));
        // Each memory waypoint entry maps straight to a command string and shares the same 40-tick
        // cooldown and FRIEND requirement.
        register(new InteractionDefinition(
                "remember_farm", "Remember Farm", "memory",
                7.0D, 40, RelationshipLevel.FRIEND,
                null, false, null, "remember farm"
        ));
        register(new InteractionDefinition(
                "go_home", "Go Home", "memory",
                7.0D, 40, RelationshipLevel.FRIEND,
                null, false, null, "go_home"
        ));
        register(new InteractionDefinition(
                "go_farm", "Go Farm", "memory",
                7.0D, 40, RelationshipLevel.FRIEND,
                null, false, null, "go_farm"
        ));

        // ---- Role switches --------------------------------------------
        register(new InteractionDefinition(
                "role_idle", "Role: Idle", "role",
                7.0D, 30, RelationshipLevel.FRIEND,
                null, false, null, "role idle"
        ));
        // All role switches use one shape: "role " followed by the role name, with 30 ticks
        // between uses.
        register(new InteractionDefinition(
                "role_guard", "Role: Guard", "role",
                7.0D, 30, RelationshipLevel.FRIEND,
                null, false, null, "role guard"
        ));
        register(new InteractionDefinition(
                "role_farmer", "Role: Farmer", "role",
                7.0D, 30, RelationshipLevel.FRIEND,
                null, false, null, "role farmer"
        ));
        register(new InteractionDefinition(
                "role_miner", "Role: Miner", "role",
                7.0D, 30, RelationshipLevel.FRIEND,
                null, false, null, "role miner"
        ));
        register(new InteractionDefinition(
                "role_hauler", "Role: Hauler", "role",
                7.0D, 30, RelationshipLevel.FRIEND,
                null, false, null, "role hauler"
        ));

        // ---- Light emotes ----
        register(new InteractionDefinition(
                "wave", "Wave", "emote",
                6.0D, 30, RelationshipLevel.STRANGER,
                "wave", false, null
        ));
        // Emote entries set emoteId, which makes isSpecialInteraction false. High five needs
        // ACQUAINTANCE, one tier past wave's STRANGER.
        register(new InteractionDefinition(
                "high_five", "High Five", "emote",
                3.0D, 30, RelationshipLevel.ACQUAINTANCE,
                "high_five", false, null
        ));
        // Leaning needs the player within 2.5 blocks and has an 80-tick cooldown, both stricter
        // than the other light emotes.
        register(new InteractionDefinition(
                "lean", "Lean On", "emote",
                2.5D, 80, RelationshipLevel.FRIEND,
                "lean", false, null
        ));

        // ---- Close body language ----
        register(new InteractionDefinition(
                "shoulder_carry", "Shoulder Carry", "physical",
                3.0D, 40, RelationshipLevel.CLOSE,
                null, false, null
        ));

        // ---- Intimate interactions ----
        register(new InteractionDefinition(
                "hand_hold", "Hold Hands", "physical",
                3.0D, 30, RelationshipLevel.DATING,
                null, false, "handHolding"
        ));
        // The hug plays the "hug" emote and is the first entry here with requiresConsent set to
        // true.
        register(new InteractionDefinition(
                "hug", "Hug", "affection",
                2.5D, 100, RelationshipLevel.DATING,
                "hug", true, null
        ));
        // The kiss has the smallest range of any entry, at 2.0 blocks. It requires consent and has
        // the config toggle key "kissing".
        register(new InteractionDefinition(
                "kiss", "Kiss", "affection",
                2.0D, 100, RelationshipLevel.DATING,
                "kiss", true, "kissing"
        ));
    }
}
