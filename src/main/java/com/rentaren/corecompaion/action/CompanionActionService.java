/*
 * Turns action requests into started companion actions and player-facing Result messages. Public
 * methods find the caller's companion through CompanionManager. Command strings go through
 * runAnnounced into run, which splits off the verb, parses arguments with intArg, posArg, blockArg
 * and related helpers, and calls a start method on the companion's CompanionActionController.
 * started converts the returned action id into a Result by checking the controller's last
 * completion and current action. Bad arguments are thrown as BadArgument and become failure
 * Results where they are caught. Some verbs, such as sort_inventory, drop_item and recall, change
 * the entity or its backpack directly.
 */
package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import com.rentaren.corecompaion.role.CompanionRoleService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_1923;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2609;
import net.minecraft.class_2624;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_6862;
import net.minecraft.class_7045;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_9334;

/**
 * Entry point for every companion world action: the command handlers, the chat responder, the
 * interaction menu and the planner send action strings here ("mine minecraft:coal_ore 3 24",
 * "goto 10 64 -3", ...). Each is checked and then started on the player's companion through her
 * CompanionActionController; the Result says whether it started and why not.
 */
public final class CompanionActionService {
    public record Result(boolean success, String message) {
        /**
         * A null message becomes empty, so callers can concatenate or display message() without a
         * null check.
         */
        public Result {
            message = message == null ? "" : message;
        }

        public static Result success(String message) {
            return new Result(true, message);
        }

        public static Result failure(String message) {
            return new Result(false, message);
        }
    }

    /**
     * Shared failure text for every entry point that cannot find the player's companion.
     */
    private static final String NO_COMPANION = "No active companion found. Use /corecompaion spawn first.";

    /** A bad or missing command argument; its message goes back to the player. */
    private static final class BadArgument extends RuntimeException {
        BadArgument(String message) {
            // Suppression and stack-trace capture are turned off. The exception only carries a
            // message up to run or depositItems, so building a trace would be wasted work.
            super(message, null, false, false);
        }
    }

    private CompanionActionService() {
    }

    private static Optional<CompanionEntity> companionFor(class_3222 player) {
        // A null player, such as an offline owner, yields no companion instead of reaching
        // CompanionManager.
        return player == null ? Optional.empty() : CompanionManager.getFor(player);
    }

    // ---- public facade ----------------------------------------------------------------------

    public static Result execute(class_3222 player, String command) {
        // Checked before the companion lookup, so a console caller gets this specific message
        // rather than NO_COMPANION.
        if (player == null) {
            return Result.failure("Only a player can direct a companion.");
        }
        if (command == null || command.isBlank()) {
            return Result.failure("Say which action to run; /corecompaion action commands lists them.");
        }
        Optional<CompanionEntity> companion = companionFor(player);
        if (companion.isEmpty()) {
            return Result.failure(NO_COMPANION);
        }
        // The command is trimmed here, and run splits on whitespace, so leading or trailing spaces
        // never form an empty verb.
        return runAnnounced(companion.get(), player, command.trim());
    }

    /** Runs a queued command for the companion's owner (who may be offline). */
    static Result runQueued(CompanionEntity companion, String command) {
        // getOwner() may be null here, and run passes that null on. Verbs that need a player, such
        // as goto_memory, locations, remember_location and give_item, then fail with their own
        // "not online" style message.
        return runAnnounced(companion, companion.getOwner(), command);
    }

    private static Result runAnnounced(CompanionEntity companion, class_3222 player, String command) {
        CompanionActionController controller = companion.getActionController();
        // The id before the run is the only way to tell afterwards whether run started a new
        // action or left the old one in place.
        long before = controller.currentActionId();
        Result result = run(companion, player, command);
        // Player-started actions report how they ended; planner steps report through the planner.
        if (result.success() && controller.isBusy() && controller.currentActionId() != before
                && !companion.getGoalTaskExecutor().isRunning()) {
            controller.announceCurrent();
        }
        return result;
    }

    public static Result enqueue(class_3222 player, String command) {
        Optional<CompanionEntity> companion = companionFor(player);
        if (companion.isEmpty()) {
            return Result.failure(player == null ? "Only a player can queue companion actions." : NO_COMPANION);
        }
        String trimmed = command == null ? "" : command.trim();
        // An empty command splits into [""], so verb is "" and the isEmpty test on the next line
        // is what rejects it.
        String verb = trimmed.split("\\s+")[0].toLowerCase(Locale.ROOT);
        // && binds tighter than ||. A command is accepted when its first word is a registered verb
        // or when the whole text parses as a catalog phrase such as "go home". Arguments are
        // checked only when the queued command later runs.
        if (trimmed.isEmpty() || !CompanionActionRegistry.isVerb(verb) && !CompanionActionCatalog.parse(trimmed).valid()) {
            return Result.failure("Unknown companion action `" + trimmed + "`; /corecompaion action commands lists them.");
        }
        CompanionActionController controller = companion.get().getActionController();
        // A false return from the controller is reported as a full queue.
        if (!controller.enqueue(trimmed)) {
            return Result.failure("Her queue is full; clear it or wait for her to catch up.");
        }
        return Result.success("`" + trimmed + "` (" + controller.queuedCommands().size() + " in queue).");
    }

    public static Result queueStatus(class_3222 player) {
        Optional<CompanionEntity> companion = companionFor(player);
        if (companion.isEmpty()) {
            return Result.failure(NO_COMPANION);
        }
        List<String> queued = companion.get().getActionController().queuedCommands();
        if (queued.isEmpty()) {
            return Result.success("Her action queue is empty. Now: " + companion.get().getActionController().hudStatusLine() + ".");
        }
        StringBuilder text = new StringBuilder("Now: " + companion.get().getActionController().hudStatusLine() + ". Queued:");
        for (int i = 0; i < queued.size(); i++) {
            // Queued commands are numbered from 1 in queue order under the current status line.
            text.append("\n").append(i + 1).append(". ").append(queued.get(i));
        }
        return Result.success(text.toString());
    }

    public static Result clearQueue(class_3222 player) {
        Optional<CompanionEntity> companion = companionFor(player);
        if (companion.isEmpty()) {
            return Result.failure(NO_COMPANION);
        }
        int cleared = companion.get().getActionController().clearQueue();
        // Example: clearing one entry reads "Cleared 1 queued action.", and clearing three reads
        // "Cleared 3 queued actions.".
        return Result.success(cleared == 0 ? "Her action queue was already empty." : "Cleared " + cleared + " queued action" + (cleared == 1 ? "." : "s."));
    }

    public static Result status(class_3222 player) {
        return companionFor(player).map(CompanionActionService::status).orElseGet(() -> Result.failure(NO_COMPANION));
    }

    private static Result status(CompanionEntity companion) {
        // The planner line is added only while a goal is running, so an idle planner leaves just
        // the controller's status.
        String planner = companion.getGoalTaskExecutor().isRunning() ? "\nPlanner: " + companion.getGoalTaskExecutor().status() : "";
        return Result.success(companion.getActionController().status() + planner);
    }

    public static Result stop(class_3222 player) {
        return companionFor(player).map(CompanionActionService::stop).orElseGet(() -> Result.failure(NO_COMPANION));
    }

    private static Result stop(CompanionEntity companion) {
        // Cancels the planner goal first, then stops the controller, then calls method_6340 on
        // method_5942(). This is the full stop behind both the stop verb and recall.
        companion.getGoalTaskExecutor().cancel("stopped by the player");
        companion.getActionController().stop();
        companion.method_5942().method_6340();
        return Result.success(name(companion) + " stopped.");
    }

    /** Brings her back to the player's side: stops her work and moves her next to them. */
    public static Result recall(class_3222 player) {
        if (player == null) {
            return Result.failure("Only a player can recall their companion.");
        }
        Optional<CompanionEntity> found = companionFor(player);
        if (found.isEmpty()) {
            return Result.failure(NO_COMPANION);
        }
        CompanionEntity companion = found.get();
        // Recall only moves her within the player's own world. Otherwise the message names her
        // dimension and suggests remove and spawn.
        if (companion.method_37908() != player.method_51469()) {
            return Result.failure(name(companion) + " is in " + dimension(companion.method_37908()) + "; go there first, or use remove and spawn.");
        }
        // Stops her work and clears stay mode before moving her, so no running action or stay
        // order pulls her away again.
        stop(companion);
        companion.setStaying(false);
        class_2350 behind = player.method_5735().method_10153();
        class_2338 spot = player.method_24515().method_10093(behind);
        class_3218 world = player.method_51469();
        // The block on the behind side of the player is used when CompanionPathBackend.standable
        // accepts it. Otherwise she is put on the player's own block.
        if (!CompanionPathBackend.standable(world, spot.method_10263(), spot.method_10264(), spot.method_10260())) {
            spot = player.method_24515();
        }
        // Adding 0.5 to the integer x and z puts her in the middle of the chosen block column
        // rather than on its corner.
        companion.method_5808(spot.method_10263() + 0.5, spot.method_10264(), spot.method_10260() + 0.5, player.method_36454(), 0.0F);
        companion.method_18799(net.minecraft.class_243.field_1353);
        return Result.success(name(companion) + " is back at your side.");
    }

    public static Result where(class_3222 player) {
        if (player == null) {
            return Result.failure("Only a player can ask where their companion is.");
        }
        Optional<CompanionEntity> found = companionFor(player);
        if (found.isEmpty()) {
            return Result.failure(NO_COMPANION);
        }
        CompanionEntity companion = found.get();
        class_2338 pos = companion.method_24515();
        String at = name(companion) + " is at " + CompanionPathBackend.format(pos) + " in " + dimension(companion.method_37908());
        if (companion.method_37908() != player.method_51469()) {
            return Result.success(at + " (you are in " + dimension(player.method_51469()) + ").");
        }
        // The rounded square root of method_5858's value gives whole blocks. For example, 150
        // becomes 12.
        int distance = (int) Math.round(Math.sqrt(companion.method_5858(player)));
        // Block-position offsets from the player to her, in compass's sign convention, where
        // negative z is north.
        int dx = pos.method_10263() - player.method_24515().method_10263();
        int dz = pos.method_10260() - player.method_24515().method_10260();
        return Result.success(at + ", " + distance + " blocks " + compass(dx, dz) + ". Now: " + companion.getActionController().hudStatusLine() + ".");
    }

    public static Result gotoTarget(class_3222 player, class_2338 target) {
        Optional<CompanionEntity> companion = companionFor(player);
        if (companion.isEmpty()) {
            return Result.failure(player == null ? "Only a player can direct a companion." : NO_COMPANION);
        }
        // Unlike execute, this bypasses runAnnounced, so a successful start is announced right
        // here.
        Result result = startGoto(companion.get(), target, "Walking to " + CompanionPathBackend.format(target));
        if (result.success()) {
            companion.get().getActionController().announceCurrent();
        }
        return result;
    }

    public static Result backendStatus(class_3222 player) {
        Optional<CompanionEntity> found = companionFor(player);
        if (found.isEmpty()) {
            return Result.failure(NO_COMPANION);
        }
        CompanionEntity companion = found.get();
        CompanionPathBackend backend = companion.getActionController().pathBackend();
        List<String> lines = new ArrayList<>();
        lines.add("Path backend: " + backend.name() + ".");
        // A fixed line. backend.name() above and the debug and failure lines below are the only
        // parts that come from the backend object.
        lines.add("Baritone is not installed, so she plans block paths herself and falls back to vanilla navigation; she does not dig or bridge while walking.");
        lines.add("Config: allowBreak " + CoreCompaionMod.config().baritoneBlockBreakingEnabled()
                + ", allowPlace " + CoreCompaionMod.config().baritoneBlockPlacementEnabled()
                + ", path overlay " + CoreCompaionMod.config().baritonePathOverlayEnabled() + ".");
        List<String> debug = backend.debugLines(companion);
        lines.add(debug.isEmpty() ? "State: idle." : "State: " + String.join("; ", debug));
        // Reports only the number of recent failures, not their details.
        lines.add("Recent path failures: " + backend.recentFailures(companion).size() + ".");
        return Result.success(String.join("\n", lines));
    }

    /**
     * Puts her items into the nearest chest or barrel within radius of her, at once. A null or
     * "all" item id means every item; keepEssentials keeps tools, weapons, armour, food and
     * torches. Protected items always stay with her.
     */
    public static Result depositItems(class_3222 owner, CompanionEntity companion, String itemId, boolean keepEssentials, int radius) {
        if (companion == null) {
            return Result.failure(NO_COMPANION);
        }
        Predicate<class_1799> filter;
        try {
            filter = itemFilter(itemId);
        } catch (BadArgument error) {
            return Result.failure(error.getMessage());
        }
        // findContainer returns only a position. The block entity there must also be a class_1263
        // to receive items, and otherwise the same "no chest" message is used.
        class_2338 container = findContainer(companion, radius);
        if (container == null || !(companion.method_37908().method_8321(container) instanceof class_1263 inventory)) {
            return Result.failure("There is no chest or barrel within " + radius + " blocks of " + name(companion) + ".");
        }
        // Zero moved covers two cases: nothing matched the filter, or the container had no room.
        // The failure text names both.
        int moved = depositInto(companion, inventory, filter, keepEssentials);
        return moved > 0
                ? Result.success(name(companion) + " deposited " + moved + " items into the container at " + CompanionPathBackend.format(container) + ".")
                : Result.failure(name(companion) + " had nothing to deposit, or the container is full.");
    }

    /**
     * The first problem that keeps these placements from being built, or blank: outside the
     * world, unloaded, doubled, too far from her, or a solid block in the way.
     */
    public static String validateTemplatePlacement(class_3218 world, CompanionEntity companion, List<CompanionStructureTemplates.ResolvedPlacement> placements) {
        // Null and empty lists fail early, so the loop below always has at least one placement.
        if (placements == null || placements.isEmpty()) {
            return "There is nothing to place.";
        }
        // Collects every position seen so far, so the second placement at the same spot is
        // reported as a clash.
        Set<class_2338> seen = new HashSet<>();
        for (CompanionStructureTemplates.ResolvedPlacement placement : placements) {
            class_2338 pos = placement.pos();
            String at = CompanionPathBackend.format(pos);
            if (!world.method_24794(pos)) {
                return at + " is outside the build height.";
            }
            if (!world.method_37116(class_1923.method_37232(pos))) {
                return at + " is not loaded.";
            }
            if (!seen.add(pos)) {
                return "Two blocks share " + at + ".";
            }
            // The distance from her block position is compared with 96 squared (9216), so a
            // placement more than 96 blocks away fails.
            if (pos.method_10262(companion.method_24515()) > 96.0 * 96.0) {
                return at + " is too far from " + name(companion) + ".";
            }
            // Positions already holding the intended block skip the obstruction and bed checks.
            // This lets a partly finished structure still validate.
            if (CompanionStructureTemplates.alreadyBuilt(world, placement)) {
                continue;
            }
            if (!replaceable(world, pos)) {
                return "Something is in the way at " + at + " (" + class_7923.field_41175.method_10221(world.method_8320(pos).method_26204()) + ").";
            }
            // A bed also needs its second block, one step in its facing direction, to be
            // replaceable.
            if (placement.isBed() && !replaceable(world, pos.method_10093(placement.facing()))) {
                return "The bed needs room at " + CompanionPathBackend.format(pos.method_10093(placement.facing())) + ".";
            }
        }
        return "";
    }

    // ---- command dispatch -------------------------------------------------------------------

    private static Result run(CompanionEntity companion, class_3222 player, String command) {
        String[] words = command.trim().split("\\s+");
        String verb = words[0].toLowerCase(Locale.ROOT);
        // For "goto 1 64 -3" verb is "goto" and args holds the three number strings. A lone verb
        // gives an empty args array.
        String[] args = new String[words.length - 1];
        System.arraycopy(words, 1, args, 0, args.length);
        try {
            return switch (verb) {
                case "status" -> status(companion);
                case "stop" -> stop(companion);
                case "clear_queue" -> {
                    int cleared = companion.getActionController().clearQueue();
                    // The text here is plural even for one entry. The public clearQueue method
                    // handles the singular form.
                    yield Result.success("Cleared " + cleared + " queued actions.");
                }
                case "stay" -> {
                    // Halts her current work before setting stay, so she does not keep walking to
                    // an old target.
                    companion.getActionController().halt();
                    companion.setStaying(true);
                    yield Result.success(name(companion) + " will stay here.");
                }
                case "follow" -> {
                    // The distance defaults to 4 and must be 1 to 24. It is parsed before the
                    // carry check, so a bad number is reported even while she is carried.
                    int distance = intArg(args, 0, 4, 1, 24, "distance");
                    if (companion.isShoulderCarried()) {
                        yield Result.failure(name(companion) + " can't do that while you carry her.");
                    }
                    companion.setStaying(false);
                    companion.getActionController().startFollow(distance);
                    yield Result.success(name(companion) + " will follow you at about " + distance + " blocks.");
                }
                case "surface" -> surface(companion);
                case "goto" -> {
                    requireArgs(args, 3, "goto <x> <y> <z>");
                    // x and z are limited to ±30,000,000 and y to ±2048. A null label makes
                    // startGoto use the controller's own default label.
                    yield startGoto(companion, new class_2338(intArg(args, 0, 0, -30_000_000, 30_000_000, "x"),
                            intArg(args, 1, 0, -2048, 2048, "y"), intArg(args, 2, 0, -30_000_000, 30_000_000, "z")), null);
                }
                // A multi-word place name is rejoined with single spaces, so "goto_memory north
                // field" looks up "north field". With no name it defaults to "base".
                case "goto_memory" -> gotoMemory(companion, player, args.length > 0 ? String.join(" ", args) : "base");
                case "go_home" -> gotoMemory(companion, player, "base");
                case "go_farm" -> gotoMemory(companion, player, args.length > 0 ? String.join(" ", args) : "farm");
                case "locations" -> locations(player, args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "all");
                case "remember_location" -> rememberLocation(player, args);
                case "locate_village" -> locateVillage(companion, player);
                case "sleep_routine" -> started(companion, companion.getActionController().startSleep(), name(companion) + " is heading to bed.");
                case "sort_inventory" -> sortInventory(companion);
                case "deposit_items" -> {
                    // A missing item means "all". itemFilter may throw BadArgument for an unknown
                    // id, which the catch below turns into a failure.
                    String item = args.length > 0 ? args[0] : "all";
                    boolean all = item.equalsIgnoreCase("all");
                    int radius = intArg(args, 1, 8, 1, 24, "radius");
                    String label = all ? "items" : itemLabel(item);
                    // The all flag passed on is true only when the item text was "all" or missing.
                    yield started(companion, companion.getActionController().startDeposit(itemFilter(item), label, radius, all),
                            name(companion) + " is taking " + label + " to the nearest chest.");
                }
                case "eat" -> eat(companion, args);
                case "give_item" -> giveItem(companion, player, args);
                case "drop_item" -> dropItem(companion, args);
                // Amount defaults to 16 (1 to 64) and radius to 16 (1 to 32). Missing trailing
                // numbers take these defaults.
                case "collect_items" -> started(companion, companion.getActionController().startCollectItems(
                        intArg(args, 0, 16, 1, 64, "amount"), intArg(args, 1, 16, 1, 32, "radius")), name(companion) + " is picking up items nearby.");
                case "explore" -> started(companion, companion.getActionController().startExplore(
                        intArg(args, 0, 24, 4, 64, "radius"), intArg(args, 1, 3, 1, 12, "stops")), name(companion) + " is exploring the area.");
                case "mine" -> mine(companion, player, command, args);
                case "harvest" -> started(companion, companion.getActionController().startHarvest(
                        intArg(args, 0, 8, 1, 64, "amount"), intArg(args, 1, 16, 1, 32, "radius")), name(companion) + " is harvesting ripe crops.");
                case "replant" -> started(companion, companion.getActionController().startReplant(
                        intArg(args, 0, 8, 1, 64, "amount"), intArg(args, 1, 16, 1, 32, "radius")), name(companion) + " is planting seeds.");
                case "defend" -> {
                    int radius = intArg(args, 0, 16, 1, 32, "radius");
                    yield started(companion, companion.getActionController().startDefend(radius), name(companion) + " is guarding you (" + radius + " blocks).");
                }
                // attack_hostiles targets a single mob by default, within 16 blocks.
                case "attack_hostiles" -> started(companion, companion.getActionController().startAttackHostiles(
                        intArg(args, 0, 1, 1, 16, "amount"), intArg(args, 1, 16, 1, 32, "radius")), name(companion) + " is going after hostile mobs.");
                case "hunt" -> hunt(companion, player, command, args);
                case "place" -> {
                    requireArgs(args, 4, "place <block> <x> <y> <z>");
                    class_2248 block = blockArg(args[0]);
                    class_2338 pos = posArg(args, 1);
                    // A single place command reuses the structure placement path with a list of
                    // one block.
                    yield started(companion, companion.getActionController().startPlaceBlocks(
                            List.of(new CompanionStructureTemplates.ResolvedPlacement(block, pos)), "Placing " + itemLabel(args[0])),
                            name(companion) + " will place " + itemLabel(args[0]) + " at " + CompanionPathBackend.format(pos) + ".");
                }
                case "build_line" -> {
                    requireArgs(args, 6, "build_line <block> <x> <y> <z> <direction> <length>");
                    class_2248 block = blockArg(args[0]);
                    // Any of the six directions is allowed for a line, including up and down.
                    // requireArgs has already ensured the direction argument exists.
                    class_2350 direction = directionArg(args[4], null);
                    int length = intArg(args, 5, 1, 1, 64, "length");
                    yield started(companion, companion.getActionController().startBuildLine(class_7923.field_41175.method_10221(block), block,
                            posArg(args, 1), direction, length), name(companion) + " is building a line of " + length + " " + itemLabel(args[0]) + ".");
                }
                case "preview_template" -> previewTemplate(companion, player, args);
                case "build_template" -> {
                    requireArgs(args, 4, "build_template <template> <x> <y> <z> [direction]");
                    // The direction is optional. When it is missing she uses the player's facing,
                    // and horizontal rejects up and down.
                    class_2350 along = horizontal(directionArg(args.length > 4 ? args[4] : "", player));
                    yield started(companion, companion.getActionController().startBuildTemplate(args[0].toLowerCase(Locale.ROOT), posArg(args, 1), along),
                            name(companion) + " started building the " + args[0] + ".");
                }
                case "structures" -> Result.success("Structure templates:\n" + String.join("\n", CompanionStructureTemplates.templateSummaries(companion)));
                case "inventory_intent" -> CompanionInventoryIntentService.command(companion, args);
                case "combat_mode" -> CompanionCombatPolicyService.command(companion, args.length > 0 ? args[0] : "status");
                case "care_mode" -> CompanionCareModeService.command(companion, args.length > 0 ? args[0] : "status");
                case "role" -> CompanionRoleService.command(companion, args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status");
                // Anything that is not a known verb is tried as a natural phrase. The unknown-verb
                // message is used only if that also fails.
                default -> natural(companion, player, command, "Unknown companion action `" + verb + "`; /corecompaion action commands lists them.");
            };
        } catch (BadArgument error) {
            return Result.failure(error.getMessage());
        }
    }

    /** A chat line the catalog understands ("mine some coal", "go home"), run as its command. */
    private static Result natural(CompanionEntity companion, class_3222 player, String text, String otherwise) {
        // A parsed phrase is rewritten as a canonical command and sent back through run, so
        // argument checks and messages match the typed form. The switch has no default, so every
        // new request kind needs its own case here.
        CompanionActionCatalog.ParseResult parsed = CompanionActionCatalog.parse(text);
        if (!parsed.valid()) {
            return Result.failure(otherwise);
        }
        return switch (parsed.request()) {
            case CompanionActionCatalog.EatRequest eat -> run(companion, player, eat.itemId() == null ? "eat" : "eat " + eat.itemId());
            case CompanionActionCatalog.HuntEntityRequest hunt -> run(companion, player, "hunt " + hunt.entityId() + " " + hunt.amount() + " " + hunt.radius());
            case CompanionActionCatalog.SleepRoutineRequest sleep -> run(companion, player, "sleep_routine");
            case CompanionActionCatalog.MineRequest mine -> run(companion, player, "mine " + mine.blockId() + " " + mine.amount() + " " + mine.radius());
            // A place request goes straight to gotoMemory, because run has no verb that takes a
            // free-form place name other than goto_memory.
            case CompanionActionCatalog.GotoMemoryRequest go -> gotoMemory(companion, player, go.name());
        };
    }

    private static Result started(CompanionEntity companion, long id, String message) {
        CompanionActionController controller = companion.getActionController();
        CompanionActionController.ActionCompletion completion = controller.lastActionCompletion();
        // The action already ended during the start call, for example by failing at once, so its
        // own outcome and message are returned.
        if (completion != null && completion.id() == id) {
            return new Result(completion.successful(), completion.message());
        }
        // Still running under the returned id, so the caller's optimistic message is used.
        if (controller.isBusy() && controller.currentActionId() == id) {
            return Result.success(message);
        }
        // Paused while hand holding: it starts when the hold ends. Carrying stops her work every tick.
        return companion.isShoulderCarried() ? Result.failure(name(companion) + " can't do that while you carry her.")
                : Result.success(message + " (after the current hold ends)");
    }

    private static Result startGoto(CompanionEntity companion, class_2338 target, String label) {
        // Rejected before she leaves stay mode, so a bad target leaves her where she was.
        if (!companion.method_37908().method_24794(target)) {
            return Result.failure(CompanionPathBackend.format(target) + " is outside the world.");
        }
        companion.setStaying(false);
        CompanionActionController controller = companion.getActionController();
        long id = label == null ? controller.startGoto(target) : controller.startGoto(target, label);
        return started(companion, id, name(companion) + " is heading to " + CompanionPathBackend.format(target) + ".");
    }

    private static Result surface(CompanionEntity companion) {
        if (!(companion.method_37908() instanceof class_3218 world)) {
            return Result.failure("She is not in a server world.");
        }
        class_2338 feet = companion.method_24515();
        int x = feet.method_10263();
        int z = feet.method_10260();
        int top = feet.method_10264();
        // Climbs from her feet while the next block up passes method_24794, for at most 512
        // blocks, to find the top of her column.
        while (top - feet.method_10264() < 512 && world.method_24794(new class_2338(x, top + 1, z))) {
            top++;
        }
        // Searches downward from just below that top to just above her feet. The first standable
        // spot is therefore the highest one in her column.
        for (int y = top - 1; y > feet.method_10264(); y--) {
            if (CompanionPathBackend.standable(world, x, y, z)) {
                return startGoto(companion, new class_2338(x, y, z), "Heading up to the surface");
            }
        }
        // If no standable spot lies above her, there is nowhere higher to go, and this counts as
        // success rather than failure.
        return Result.success(name(companion) + " is already under open sky.");
    }

    private static Result gotoMemory(CompanionEntity companion, class_3222 player, String name) {
        if (player == null) {
            // Remembered places are looked up per player, so a queued command for an offline owner
            // cannot resolve one.
            return Result.failure("Remembered places belong to her owner, who is not online.");
        }
        Optional<CompanionPersistentMemory.RememberedLocationView> found = CompanionPersistentMemory.findRememberedLocation(player, name);
        if (found.isEmpty()) {
            return Result.failure("No remembered place called `" + name + "`. Use /corecompaion remember base|farm|coordinate [name] first.");
        }
        CompanionPersistentMemory.RememberedLocationView location = found.get();
        String here = dimension(companion.method_37908());
        // A place saved without a dimension is accepted in any dimension. Otherwise it must match
        // hers exactly.
        if (!location.dimension().isBlank() && !location.dimension().equals(here)) {
            return Result.failure("`" + location.name() + "` is in " + location.dimension() + ", but " + name(companion) + " is in " + here + ".");
        }
        Result result = startGoto(companion, location.pos(), "Heading to " + location.kind() + " `" + location.name() + "`");
        // A successful start gets a message naming the place. A failure from startGoto is passed
        // through unchanged.
        return result.success()
                ? Result.success(name(companion) + " is heading to the " + location.kind() + " `" + location.name() + "` at " + CompanionPathBackend.format(location.pos()) + ".")
                : result;
    }

    private static Result locations(class_3222 player, String kind) {
        if (player == null) {
            return Result.failure("Remembered places belong to her owner, who is not online.");
        }
        // The kind must be one of four words. The caller has already lower-cased it.
        if (!List.of("all", "base", "farm", "coordinate").contains(kind)) {
            return Result.failure("Unknown place kind `" + kind + "`; use all, base, farm or coordinate.");
        }
        List<String> lines = new ArrayList<>();
        for (CompanionPersistentMemory.RememberedLocationView location : CompanionPersistentMemory.rememberedLocations(player)) {
            if (kind.equals("all") || location.kind().equals(kind)) {
                lines.add("- " + location.name() + " (" + location.kind() + ") at " + CompanionPathBackend.format(location.pos())
                        + (location.dimension().isBlank() ? "" : " in " + location.dimension()));
            }
        }
        String what = kind.equals("all") ? "places" : kind + " places";
        return Result.success(lines.isEmpty() ? "No remembered " + what + " yet." : "Remembered " + what + ":\n" + String.join("\n", lines));
    }

    private static Result rememberLocation(class_3222 player, String[] args) {
        if (player == null) {
            return Result.failure("Only her owner can save places.");
        }
        requireArgs(args, 1, "remember_location <base|farm|coordinate> [name]");
        // For args ["farm", "North", "field"] the payload is "farm North field". Only the kind
        // word is lower-cased.
        String payload = args[0].toLowerCase(Locale.ROOT) + (args.length > 1 ? " " + String.join(" ", List.of(args).subList(1, args.length)) : "");
        CompanionPersistentMemory.MemoryCommandResult result = CompanionPersistentMemory.rememberIntentional(player, payload);
        // Saves straight away so a newly remembered place is kept even if nothing else triggers a
        // save.
        CompanionPersistentMemory.saveIfDirty();
        return result.success() ? Result.success("Memory: " + result.message() + ".") : Result.failure("Could not remember: " + result.message() + ".");
    }

    private static Result locateVillage(CompanionEntity companion, class_3222 player) {
        if (!(companion.method_37908() instanceof class_3218 world)) {
            return Result.failure("She is not in a server world.");
        }
        // The search starts from the player when one is present and from her otherwise, and
        // distances and directions are measured from that point.
        class_2338 from = (player == null ? companion : player).method_24515();
        class_2338 village = world.method_8487(class_7045.field_37045, from, 100, false);
        if (village == null) {
            return Result.failure(name(companion) + " knows of no village within about 1600 blocks.");
        }
        int dx = village.method_10263() - from.method_10263();
        int dz = village.method_10260() - from.method_10260();
        // Horizontal distance only. For dx 30 and dz -40 it is 50 blocks, and compass gives
        // "north-east of you".
        int distance = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        return Result.success("The nearest village is about " + distance + " blocks " + compass(dx, dz)
                + ", near " + village.method_10263() + " " + village.method_10260() + ".");
    }

    /** Merges and sorts her backpack by item id; throwaway items are dropped at her feet. */
    private static Result sortInventory(CompanionEntity companion) {
        if (!(companion.method_37908() instanceof class_3218 world)) {
            return Result.failure("She is not in a server world.");
        }
        class_1263 backpack = companion.getBackpackInventory();
        // One-element arrays let the lambda below update the counts, since lambdas may only
        // capture effectively final variables.
        int[] tossed = {0};
        List<class_1799> merged = new ArrayList<>();
        companion.runWithoutInventoryReactions(() -> {
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                // Every slot is copied and emptied first, so the refill below starts from a
                // cleared backpack.
                class_1799 stack = backpack.method_5438(slot).method_7972();
                backpack.method_5447(slot, class_1799.field_8037);
                if (stack.method_7960()) {
                    continue;
                }
                if (CompanionInventoryIntentService.isThrowaway(companion, stack)) {
                    tossed[0] += stack.method_7947();
                    companion.method_5775(world, stack);
                    continue;
                }
                for (class_1799 existing : merged) {
                    // Tops up an earlier stack that method_31577 accepts as the same item, up to
                    // its maximum size. For example, 40 plus 30 of an item that stacks to 64
                    // leaves 64 and 6, and the 6 becomes its own entry.
                    if (class_1799.method_31577(existing, stack) && existing.method_7947() < existing.method_7914()) {
                        int moved = Math.min(stack.method_7947(), existing.method_7914() - existing.method_7947());
                        existing.method_7933(moved);
                        stack.method_7934(moved);
                        if (stack.method_7960()) {
                            break;
                        }
                    }
                }
                if (!stack.method_7960()) {
                    merged.add(stack);
                }
            }
            // Sorts by item id, and within the same id, larger stacks come first.
            merged.sort(Comparator.comparing(CompanionInventoryIntentService::itemId).thenComparing(stack -> -stack.method_7947()));
            // Merging never adds stacks, so merged fits in the backpack. The size bound is an
            // extra guard.
            for (int slot = 0; slot < merged.size() && slot < backpack.method_5439(); slot++) {
                backpack.method_5447(slot, merged.get(slot));
            }
            backpack.method_5431();
            return true;
        });
        return Result.success(name(companion) + " sorted her backpack into " + merged.size() + " stacks"
                + (tossed[0] > 0 ? " and tossed " + tossed[0] + " throwaway items." : "."));
    }

    private static Result eat(CompanionEntity companion, String[] args) {
        class_2960 id = null;
        if (args.length > 0) {
            // A named item must resolve to a registered id before she tries to eat. With no name,
            // id stays null for beginEatingFood.
            String resolved = resolveItemId(args[0]);
            if (resolved == null) {
                return Result.failure("Unknown item id `" + args[0] + "`.");
            }
            id = class_2960.method_12829(resolved);
        }
        CompanionEntity.EatResult result = companion.beginEatingFood(id, true);
        return new Result(result.success(), result.message());
    }

    private static Result giveItem(CompanionEntity companion, class_3222 player, String[] args) {
        if (player == null) {
            return Result.failure("There is nobody here to give items to.");
        }
        requireArgs(args, 1, "give_item <item> [amount]");
        Predicate<class_1799> filter = itemFilter(args[0]);
        // Amount defaults to 1, up to 1728 (27 stacks of 64). It is capped below at what she
        // carries, so asking for 10 while holding 4 gives 4.
        int amount = intArg(args, 1, 1, 1, 64 * 27, "amount");
        int carried = CompanionInventoryIntentService.count(companion.getBackpackInventory(), filter);
        if (carried <= 0) {
            return Result.failure(name(companion) + " isn't carrying any " + itemLabel(args[0]) + ".");
        }
        int giving = Math.min(amount, carried);
        return started(companion, companion.getActionController().startGiveItems(player, filter, itemLabel(args[0]), giving),
                name(companion) + " is bringing you " + giving + " " + itemLabel(args[0]) + ".");
    }

    private static Result dropItem(CompanionEntity companion, String[] args) {
        requireArgs(args, 1, "drop_item <item> [amount]");
        if (!(companion.method_37908() instanceof class_3218 world)) {
            return Result.failure("She is not in a server world.");
        }
        Predicate<class_1799> filter = itemFilter(args[0]);
        int amount = intArg(args, 1, 1, 1, 64 * 27, "amount");
        class_1263 backpack = companion.getBackpackInventory();
        // Refuses if any matching stack is protected, even when unprotected matches also exist.
        // The player must unprotect the item first.
        if (CompanionInventoryIntentService.count(backpack, stack -> filter.test(stack) && CompanionInventoryIntentService.isProtected(companion, stack)) > 0) {
            return Result.failure(itemLabel(args[0]) + " is protected; use inventory_intent unprotect first.");
        }
        List<class_1799> dropped = new ArrayList<>();
        // Taken stacks are collected first and dropped afterwards, so nothing is spawned while the
        // backpack is being changed.
        companion.runWithoutInventoryReactions(() -> dropped.addAll(CompanionInventoryIntentService.take(backpack, filter, amount)));
        if (dropped.isEmpty()) {
            return Result.failure(name(companion) + " isn't carrying any " + itemLabel(args[0]) + ".");
        }
        int count = 0;
        for (class_1799 stack : dropped) {
            count += stack.method_7947();
            // Each taken stack is passed to method_5775 with her world, and the reported count is
            // the sum of the stacks.
            companion.method_5775(world, stack);
        }
        return Result.success(name(companion) + " dropped " + count + " " + itemLabel(args[0]) + ".");
    }

    private static Result mine(CompanionEntity companion, class_3222 player, String command, String[] args) {
        String blockId = args.length > 0 ? CompanionActionCatalog.resolveBlockName(args[0]) : null;
        // Amount and radius, when present, must look like integers, including negative ones, which
        // intArg then rejects by range. "mine stone lots" is therefore handed to natural instead
        // of failing on "lots".
        boolean numeric = args.length < 2 || args[1].matches("-?\\d+") && (args.length < 3 || args[2].matches("-?\\d+"));
        // More than three arguments or an unresolved block also go to natural. The fallback
        // message depends on whether any argument was given.
        if (blockId == null || args.length > 3 || !numeric) {
            return natural(companion, player, command, args.length == 0 ? "Usage: mine <block|#tag> [amount] [radius]."
                    : "Unknown block `" + args[0] + "`.");
        }
        int amount = intArg(args, 1, 1, 1, 64, "amount");
        int radius = intArg(args, 2, 24, 1, 48, "radius");
        Predicate<class_2680> matcher;
        // A leading '#' names a block tag that matches any member block. Otherwise a single block
        // id is matched exactly.
        if (blockId.startsWith("#")) {
            class_6862<class_2248> tag = class_6862.method_40092(class_7924.field_41254, class_2960.method_12829(blockId.substring(1)));
            matcher = state -> state.method_26164(tag);
        } else {
            class_2248 block = class_7923.field_41175.method_10223(class_2960.method_12829(blockId));
            matcher = state -> state.method_27852(block);
        }
        // "#minecraft:logs" becomes "logs" and "minecraft:coal_ore" becomes "coal ore" for the
        // message.
        String label = blockId.replaceFirst("^#?minecraft:", "").replace('_', ' ');
        return started(companion, companion.getActionController().startMine(matcher, label, amount, radius),
                name(companion) + " is mining " + amount + " " + label + ".");
    }

    private static Result hunt(CompanionEntity companion, class_3222 player, String command, String[] args) {
        String entityId = args.length > 0 ? CompanionActionCatalog.resolveEntityId(args[0]) : null;
        // An unresolved or missing creature is first tried as a natural phrase before the usage or
        // unknown message is returned.
        if (entityId == null) {
            return natural(companion, player, command, args.length == 0 ? "Usage: hunt <entity> [amount] [radius]." : "Unknown creature `" + args[0] + "`.");
        }
        // Hunting defaults to 1 target (up to 16) within 24 blocks (up to 48).
        int amount = intArg(args, 1, 1, 1, 16, "amount");
        int radius = intArg(args, 2, 24, 1, 48, "radius");
        return started(companion, companion.getActionController().startHunt(entityId, amount, radius),
                name(companion) + " is hunting " + amount + " " + entityId.replaceFirst("^minecraft:", "") + ".");
    }

    private static Result previewTemplate(CompanionEntity companion, class_3222 player, String[] args) {
        requireArgs(args, 4, "preview_template <template> <x> <y> <z> [direction]");
        String id = args[0].toLowerCase(Locale.ROOT);
        class_2338 origin = posArg(args, 1);
        class_2350 along = horizontal(directionArg(args.length > 4 ? args[4] : "", player));
        List<CompanionStructureTemplates.ResolvedPlacement> placements = CompanionStructureTemplates.resolve(id, origin, along);
        // An unknown id resolves to no placements, and the reply lists the known template ids.
        if (placements.isEmpty()) {
            return Result.failure("Unknown structure template `" + id + "`. Known: " + String.join(", ", CompanionStructureTemplates.ids()) + ".");
        }
        class_3218 world = (class_3218) companion.method_37908();
        // Counted separately from validation so the preview can say how much of the structure is
        // already standing.
        long built = placements.stream().filter(placement -> CompanionStructureTemplates.alreadyBuilt(world, placement)).count();
        String problem = validateTemplatePlacement(world, companion, placements);
        // Clearance cells are checked only while no earlier problem is recorded, so the first
        // blocked cell is reported.
        for (class_2338 pos : CompanionStructureTemplates.clearPositions(id, origin, along)) {
            if (problem.isBlank() && !replaceable(world, pos)) {
                problem = "It needs " + CompanionPathBackend.format(pos) + " clear.";
            }
        }
        // The text is blank when she carries every needed block.
        String missing = CompanionStructureTemplates.missingResources(companion, world, placements);
        StringBuilder text = new StringBuilder(id + " at " + CompanionPathBackend.format(origin) + " extending " + along.method_15434()
                + ": " + placements.size() + " blocks, " + built + " already in place.");
        text.append(problem.isBlank() ? "\nThe site is clear." : "\nProblem: " + problem);
        text.append(missing.isBlank() ? "\nShe carries every block it needs." : "\nShe still needs: " + missing + ".");
        return Result.success(text.toString());
    }

    // ---- shared helpers ---------------------------------------------------------------------

    static String name(CompanionEntity companion) {
        // Uses the entity's display name text, so messages follow any custom name she has.
        return companion.method_5476().getString();
    }

    private static String dimension(net.minecraft.class_1937 world) {
        // The full dimension id string. gotoMemory and locations compare remembered dimensions
        // against this same form.
        return world.method_27983().method_29177().toString();
    }

    /** Compass wording for an offset; north is -z. Under 8 blocks on both axes reads "from here". */
    static String compass(int dx, int dz) {
        if (Math.abs(dx) < 8 && Math.abs(dz) < 8) {
            return "from here";
        }
        // Each axis gets a word only at 8 blocks or more. dx 12 and dz 12 read "south-east of
        // you", and dx 3 and dz -20 read "north of you".
        String northSouth = dz <= -8 ? "north" : dz >= 8 ? "south" : "";
        String eastWest = dx >= 8 ? "east" : dx <= -8 ? "west" : "";
        return (northSouth.isEmpty() || eastWest.isEmpty() ? northSouth + eastWest : northSouth + "-" + eastWest) + " of you";
    }

    /** A registered item id for raw text ("bread" gives "minecraft:bread"), or null. */
    public static String resolveItemId(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        class_2960 id = class_2960.method_12829(raw.trim().toLowerCase(Locale.ROOT));
        // A null id comes back for malformed text. Unregistered ids and air are rejected, so
        // callers get null rather than an id they cannot use.
        if (id == null || !class_7923.field_41178.method_10250(id) || id.method_12832().equals("air")) {
            return null;
        }
        return id.toString();
    }

    /** The block a stack places, or null for items that are not blocks. */
    public static class_2248 blockOf(class_1799 stack) {
        if (stack == null || stack.method_7960()) {
            return null;
        }
        class_2248 block = class_2248.method_9503(stack.method_7909());
        // Item stacks with no placeable block are rejected by the method_26215 check on the
        // block's default state, the same check replaceable treats as air.
        return block.method_9564().method_26215() ? null : block;
    }

    public static class_2350 parseDirection(String raw) {
        // Accepts full names or single letters in any case. Anything else gives null, and
        // directionArg turns that into an error message.
        return switch (raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT)) {
            case "north", "n" -> class_2350.field_11043;
            case "south", "s" -> class_2350.field_11035;
            case "east", "e" -> class_2350.field_11034;
            case "west", "w" -> class_2350.field_11039;
            case "up", "u" -> class_2350.field_11036;
            case "down", "d" -> class_2350.field_11033;
            default -> null;
        };
    }

    /** Air, fluids and plants such as grass can be built over; solid blocks cannot. */
    static boolean replaceable(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        return state.method_26215() || state.method_45474();
    }

    static class_2338 findContainer(CompanionEntity companion, int radius) {
        if (!(companion.method_37908() instanceof class_3218 world)) {
            return null;
        }
        class_2338 center = companion.method_24515();
        // The vertical reach is capped at 4, so radius 8 searches 8 blocks sideways but only 4 up
        // and down.
        int vertical = Math.min(radius, 4);
        for (class_2338 pos : class_2338.method_25996(center, radius, vertical, radius)) {
            // Only class_2624 block entities that are not class_2609 count. Among those, the block
            // id must contain "chest" or "barrel" and not "ender".
            if (world.method_8321(pos) instanceof class_2624 container && !(container instanceof class_2609)) {
                String id = class_7923.field_41175.method_10221(world.method_8320(pos).method_26204()).method_12832();
                if ((id.contains("chest") || id.contains("barrel")) && !id.contains("ender")) {
                    // Returns the first match in method_25996's iteration order.
                    return pos.method_10062();
                }
            }
        }
        return null;
    }

    /** Moves matching backpack items into the container; returns how many items moved. */
    static int depositInto(CompanionEntity companion, class_1263 container, Predicate<class_1799> filter, boolean keepEssentials) {
        class_1263 backpack = companion.getBackpackInventory();
        int[] moved = {0};
        companion.runWithoutInventoryReactions(() -> {
            for (int slot = 0; slot < backpack.method_5439(); slot++) {
                class_1799 stack = backpack.method_5438(slot);
                // Skips empty slots, items the filter rejects, protected items and, when asked,
                // essentials. Skipped stacks stay in their slots untouched.
                if (stack.method_7960() || !filter.test(stack) || CompanionInventoryIntentService.isProtected(companion, stack)
                        || keepEssentials && essential(stack)) {
                    continue;
                }
                int before = stack.method_7947();
                insert(container, stack);
                // insert shrinks the stack in place, so the drop in its count is exactly what the
                // container took.
                moved[0] += before - stack.method_7947();
                if (stack.method_7960()) {
                    // A stack that was fully moved leaves an empty slot behind instead of a
                    // zero-count stack.
                    backpack.method_5447(slot, class_1799.field_8037);
                }
            }
            backpack.method_5431();
            container.method_5431();
            return true;
        });
        return moved[0];
    }

    private static void insert(class_1263 container, class_1799 stack) {
        // The first pass tops up matching stacks in the container, and the second puts the rest
        // into the first empty slot. For example, 40 items with a matching stack of 50 that holds
        // up to 64 moves 14 in pass one and 26 into a free slot in pass two.
        for (int pass = 0; pass < 2 && !stack.method_7960(); pass++) {
            for (int slot = 0; slot < container.method_5439() && !stack.method_7960(); slot++) {
                class_1799 held = container.method_5438(slot);
                if (pass == 0 && !held.method_7960() && class_1799.method_31577(held, stack)) {
                    int moved = Math.min(stack.method_7947(), held.method_7914() - held.method_7947());
                    if (moved > 0) {
                        held.method_7933(moved);
                        stack.method_7934(moved);
                    }
                } else if (pass == 1 && held.method_7960()) {
                    // A copy goes into the slot and the original is emptied, so the caller sees
                    // the whole remainder as moved.
                    container.method_5447(slot, stack.method_7972());
                    stack.method_7934(stack.method_7947());
                }
            }
        }
    }

    /** Tools, weapons and armour (unstackable), food and torches. */
    private static boolean essential(class_1799 stack) {
        // A maximum stack size of 1 covers tools, weapons and armour. The class_9334.field_50075
        // component marks food, and torches are named by id.
        return stack.method_7914() == 1 || stack.method_58694(class_9334.field_50075) != null
                || CompanionInventoryIntentService.itemId(stack).equals("minecraft:torch");
    }

    private static Predicate<class_1799> itemFilter(String raw) {
        // Missing, blank or "all" matches every stack. An unknown id throws instead of matching
        // nothing.
        if (raw == null || raw.isBlank() || raw.equalsIgnoreCase("all")) {
            return stack -> true;
        }
        String id = resolveItemId(raw);
        if (id == null) {
            throw new BadArgument("Unknown item id `" + raw + "`.");
        }
        return stack -> CompanionInventoryIntentService.itemId(stack).equals(id);
    }

    private static String itemLabel(String raw) {
        String id = resolveItemId(raw);
        // Unresolvable text is shown as typed. For example, "minecraft:oak_log" reads "oak log".
        return (id == null ? raw : id).replaceFirst("^minecraft:", "").replace('_', ' ');
    }

    private static void requireArgs(String[] args, int count, String usage) {
        if (args.length < count) {
            throw new BadArgument("Missing arguments. Usage: " + usage + ".");
        }
    }

    private static int intArg(String[] args, int index, int fallback, int min, int max, String what) {
        // A missing argument returns the fallback without a range check, so defaults must already
        // lie inside min and max.
        if (args.length <= index) {
            return fallback;
        }
        try {
            int value = Integer.parseInt(args[index]);
            // An out-of-range value, such as radius 50 when the maximum is 32, is rejected with a
            // message rather than clamped.
            if (value < min || value > max) {
                throw new BadArgument("The " + what + " must be between " + min + " and " + max + ", not " + value + ".");
            }
            return value;
        } catch (NumberFormatException error) {
            throw new BadArgument("The " + what + " `" + args[index] + "` is not a whole number.");
        }
    }

    private static class_2338 posArg(String[] args, int index) {
        // Reads three consecutive arguments as x, y and z with the same bounds as goto. Missing
        // ones default to 0, so callers check the argument count first.
        return new class_2338(intArg(args, index, 0, -30_000_000, 30_000_000, "x"),
                intArg(args, index + 1, 0, -2048, 2048, "y"), intArg(args, index + 2, 0, -30_000_000, 30_000_000, "z"));
    }

    private static class_2248 blockArg(String raw) {
        class_2960 id = class_2960.method_12829(raw.toLowerCase(Locale.ROOT));
        // A registered block id other than air is used directly. Otherwise the text is tried as an
        // item that places a block.
        if (id != null && class_7923.field_41175.method_10250(id) && !id.method_12832().equals("air")) {
            return class_7923.field_41175.method_10223(id);
        }
        String itemId = resolveItemId(raw);
        class_2248 block = itemId == null ? null : blockOf(new class_1799(class_7923.field_41178.method_10223(class_2960.method_12829(itemId))));
        if (block == null) {
            throw new BadArgument("`" + raw + "` is not a block she can place.");
        }
        return block;
    }

    private static class_2350 horizontal(class_2350 direction) {
        // A direction with zero x and z steps is up or down, which structures cannot extend along.
        if (direction.method_10148() == 0 && direction.method_10165() == 0) {
            throw new BadArgument("Structures extend north, south, east or west, not " + direction.method_15434() + ".");
        }
        return direction;
    }

    /** A named direction; blank falls back to where the player faces (north without a player). */
    private static class_2350 directionArg(String raw, class_3222 player) {
        if (raw == null || raw.isBlank()) {
            return player == null ? class_2350.field_11043 : player.method_5735();
        }
        class_2350 direction = parseDirection(raw);
        if (direction == null) {
            throw new BadArgument("Unknown direction `" + raw + "`; use north, south, east, west, up or down.");
        }
        return direction;
    }
}
