/*
 * Keeps per-companion item intents, a protected id set and a throwaway id set, in a static map
 * keyed by the companion's UUID and created on first lookup. Checks, the text command and
 * save/load all go through that one entry. The sets are TreeSets, so status text and saved strings
 * list ids in sorted order. write and read also carry the care and combat modes, so those settings
 * are saved and restored alongside the intents. The remaining helpers count, remove and store
 * stacks for other action classes, and store uses the throwaway set to free backpack slots.
 */
package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.minecraft.class_11368;
import net.minecraft.class_11372;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_7923;

/**
 * What the player told the companion about her items: protected items are never deposited,
 * dropped or tossed; throwaway items are not picked up and are tossed when she sorts her backpack
 * or runs out of room. Also holds the small inventory helpers the action package shares.
 */
public final class CompanionInventoryIntentService {
    /**
     * The command handlers keep an id in at most one of these sets by removing it from the other
     * before adding it.
     */
    private record Intents(Set<String> protectedIds, Set<String> throwawayIds) {
        Intents() {
            this(new TreeSet<>(), new TreeSet<>());
        }
    }

    /**
     * Keyed by UUID, so intents stay with the companion's identity rather than with one entity
     * object. computeIfAbsent on a ConcurrentHashMap is atomic, so two first lookups for the same
     * UUID get the same Intents.
     */
    private static final Map<UUID, Intents> INTENTS = new ConcurrentHashMap<>();

    private CompanionInventoryIntentService() {
    }

    private static Intents intents(CompanionEntity companion) {
        // Creates empty intents on first use, so callers never see null. A plain status query also
        // registers an entry.
        return INTENTS.computeIfAbsent(companion.method_5667(), ignored -> new Intents());
    }

    /**
     * Produces the id string that both sets hold and compare against. An empty stack maps to
     * "minecraft:air" without the registry call.
     */
    public static String itemId(class_1799 stack) {
        return stack.method_7960() ? "minecraft:air" : class_7923.field_41178.method_10221(stack.method_7909()).toString();
    }

    /**
     * Empty stacks return false before the set is consulted.
     */
    public static boolean isProtected(CompanionEntity companion, class_1799 stack) {
        return !stack.method_7960() && intents(companion).protectedIds().contains(itemId(stack));
    }

    public static boolean isThrowaway(CompanionEntity companion, class_1799 stack) {
        return !stack.method_7960() && intents(companion).throwawayIds().contains(itemId(stack));
    }

    /**
     * Counts occupied slots, not items: three slots holding 64, 1 and 12 items report 3 used.
     */
    public static String describe(CompanionEntity companion) {
        class_1263 backpack = companion.getBackpackInventory();
        int used = 0;
        for (int slot = 0; slot < backpack.method_5439(); slot++) {
            if (!backpack.method_5438(slot).method_7960()) {
                used++;
            }
        }
        Intents intents = intents(companion);
        return "Backpack " + used + "/" + backpack.method_5439() + " slots"
                + "; protected: " + (intents.protectedIds().isEmpty() ? "none" : String.join(", ", intents.protectedIds()))
                + "; throwaway: " + (intents.throwawayIds().isEmpty() ? "none" : String.join(", ", intents.throwawayIds()));
    }

    /** Handles "inventory_intent status|clear|protect <id>|unprotect <id>|throwaway <id>". */
    public static CompanionActionService.Result command(CompanionEntity companion, String[] args) {
        // With no arguments the command shows status. The mode word is lower-cased with the root
        // locale, so "PROTECT" matches whatever the system language is.
        String mode = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        Intents intents = intents(companion);
        switch (mode) {
            case "status":
                return CompanionActionService.Result.success(describe(companion) + ".");
            case "clear":
                intents.protectedIds().clear();
                intents.throwawayIds().clear();
                return CompanionActionService.Result.success("Cleared all inventory intents.");
            // These three need an item argument, so they break out to the shared parsing below
            // instead of returning.
            case "protect", "unprotect", "throwaway":
                break;
            default:
                return CompanionActionService.Result.failure("Unknown inventory intent `" + mode + "`. Use status, clear, protect, unprotect or throwaway.");
        }
        if (args.length < 2) {
            return CompanionActionService.Result.failure("Name an item, for example: inventory_intent " + mode + " minecraft:cobblestone.");
        }
        // A null from resolveItemId rejects the input before either set is touched.
        String id = CompanionActionService.resolveItemId(args[1]);
        if (id == null) {
            return CompanionActionService.Result.failure("Unknown item id `" + args[1] + "`.");
        }
        if (mode.equals("unprotect")) {
            // The non-short-circuit | runs both removals. An id present in both sets, for example
            // from saved data, loses both, and removed is true if either set held it.
            boolean removed = intents.protectedIds().remove(id) | intents.throwawayIds().remove(id);
            return CompanionActionService.Result.success(removed ? "Removed the intent for " + id + "." : id + " had no intent.");
        }
        if (mode.equals("protect")) {
            intents.throwawayIds().remove(id);
            intents.protectedIds().add(id);
            return CompanionActionService.Result.success("She will keep " + id + ": never deposited, dropped or tossed.");
        }
        // Only "throwaway" reaches this point. Removing the id from protected first keeps the sets
        // disjoint.
        intents.protectedIds().remove(id);
        intents.throwawayIds().add(id);
        return CompanionActionService.Result.success("She will treat " + id + " as throwaway: not picked up, tossed when sorting.");
    }

    /** Saves the intents and the care and combat modes next to the companion's item lists. */
    public static void write(CompanionEntity companion, class_11372 view) {
        // Sets are joined with commas in sorted order. An empty set saves as an empty string,
        // which split reads back as no ids.
        Intents intents = intents(companion);
        view.method_71469("InventoryIntentProtected", String.join(",", intents.protectedIds()));
        view.method_71469("InventoryIntentThrowaway", String.join(",", intents.throwawayIds()));
        // Only the mode ids are stored; read turns them back into constants through each
        // Mode.parse.
        view.method_71469("CareMode", CompanionCareModeService.mode(companion).id());
        view.method_71469("CombatMode", CompanionCombatPolicyService.mode(companion).id());
    }

    public static void read(CompanionEntity companion, class_11368 view) {
        // A fresh Intents replaces any entry already in memory, so loading discards earlier
        // intents instead of merging with them.
        Intents intents = new Intents();
        view.method_71441("InventoryIntentProtected").ifPresent(raw -> intents.protectedIds().addAll(split(raw)));
        view.method_71441("InventoryIntentThrowaway").ifPresent(raw -> intents.throwawayIds().addAll(split(raw)));
        INTENTS.put(companion.method_5667(), intents);
        view.method_71441("CareMode").ifPresent(raw -> CompanionCareModeService.setMode(companion, CompanionCareModeService.Mode.parse(raw)));
        // An id that matches no constant parses to null, and setMode passes it to the setting,
        // which stores the default mode instead.
        view.method_71441("CombatMode").ifPresent(raw -> CompanionCombatPolicyService.setMode(companion, CompanionCombatPolicyService.Mode.parse(raw)));
    }

    private static List<String> split(String raw) {
        // Trims each part and drops empty ones, so "a,,b" yields two ids and an empty string
        // yields none.
        return Arrays.stream(raw.split(",")).map(String::trim).filter(part -> !part.isEmpty()).toList();
    }

    // Shared inventory helpers.

    public static int count(class_1263 inventory, Predicate<class_1799> filter) {
        // Sums stack counts, not slots, over stacks that pass the filter. Empty stacks are skipped
        // first, so the filter never sees them.
        int total = 0;
        for (int slot = 0; slot < inventory.method_5439(); slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (!stack.method_7960() && filter.test(stack)) {
                total += stack.method_7947();
            }
        }
        return total;
    }

    /** Removes up to amount matching items and returns them as stacks (empty list when none). */
    public static List<class_1799> take(class_1263 inventory, Predicate<class_1799> filter, int amount) {
        // Walks the slots in order until amount is gathered. An amount of zero or less skips the
        // loop and returns an empty list. Example: amount 10 with matching stacks of 4 and 16
        // returns stacks of 4 and 6 and leaves 10 in the second slot.
        List<class_1799> taken = new ArrayList<>();
        int left = amount;
        for (int slot = 0; slot < inventory.method_5439() && left > 0; slot++) {
            class_1799 stack = inventory.method_5438(slot);
            if (stack.method_7960() || !filter.test(stack)) {
                continue;
            }
            int moved = Math.min(left, stack.method_7947());
            // The taken part is copied before the original is shrunk, because the original stack
            // object stays in its slot.
            taken.add(stack.method_46651(moved));
            stack.method_7934(moved);
            if (stack.method_7960()) {
                // A stack shrunk to nothing is replaced with the empty constant, so the slot reads
                // as free.
                inventory.method_5447(slot, class_1799.field_8037);
            }
            left -= moved;
        }
        if (!taken.isEmpty()) {
            // The inventory is marked changed only when something was actually taken.
            inventory.method_5431();
        }
        return taken;
    }

    /**
     * Puts a stack into the backpack. When it is full, throwaway stacks are tossed to make room;
     * whatever still does not fit is dropped at her feet.
     */
    public static void store(CompanionEntity companion, class_1799 stack) {
        // Works only when the companion's world is a class_3218, which the toss calls below need.
        // Otherwise the stack is left as it was.
        if (stack.method_7960() || !(companion.method_37908() instanceof net.minecraft.class_3218 world)) {
            return;
        }
        CompanionEntity.CompanionInventory backpack = companion.getBackpackInventory();
        // addStack returns the part that did not fit, and the loop works on that remainder.
        class_1799 rest = backpack.addStack(stack);
        for (int slot = 0; slot < backpack.method_5439() && !rest.method_7960(); slot++) {
            class_1799 held = backpack.method_5438(slot);
            // A throwaway slot is cleared only for a remainder that is not itself throwaway, so
            // throwaway items never evict each other. Each freed slot gets another addStack try,
            // and the loop stops once rest is empty.
            if (isThrowaway(companion, held) && !isThrowaway(companion, rest)) {
                backpack.method_5447(slot, class_1799.field_8037);
                companion.method_5775(world, held);
                rest = backpack.addStack(rest);
            }
        }
        // Reached when no throwaway slot was left to clear, or when the remainder is itself
        // throwaway.
        if (!rest.method_7960()) {
            companion.method_5775(world, rest);
        }
    }
}
