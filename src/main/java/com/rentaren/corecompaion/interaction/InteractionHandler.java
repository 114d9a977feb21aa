/*
 * Builds a companion's interaction menu for a player on the server, then re-checks and runs the
 * entry the player picks. openMenuFor tests every registered definition with isAvailable and sends
 * the usable entries, plus greyed-out entries that are only blocked by a cooldown along with their
 * remaining seconds. handleChoice resolves the entity and definition, runs isAvailable again and
 * dispatches through executeInteraction; only when that returns true does it start the per-player
 * cooldown and record relationship progress. Progress is stored under relationshipKey, and
 * consent-gated emotes finish later in a callback that re-validates, consumes the cooldown and
 * plays the emote.
 */
package com.rentaren.corecompaion.interaction;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionService;
import com.rentaren.corecompaion.action.CompanionInventoryIntentService;
import com.rentaren.corecompaion.action.CompanionStructureTemplates;
import com.rentaren.corecompaion.affection.AffectionConsentService;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.emote.EmoteDefinition;
import com.rentaren.corecompaion.emote.EmoteRegistry;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import com.rentaren.corecompaion.network.ActionQueuePanelPayload;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;
import com.rentaren.corecompaion.network.EmoteSyncPayload;
import com.rentaren.corecompaion.network.JobBoardPayload;
import com.rentaren.corecompaion.network.OpenInteractionMenuPayload;
import com.rentaren.corecompaion.network.RelationshipPanelPayload;
import com.rentaren.corecompaion.network.StructureBrowserPayload;
import com.rentaren.corecompaion.ollama.CompanionLineGenerator;
import com.rentaren.corecompaion.ollama.CoreCompaionResponder;
import com.rentaren.corecompaion.planner.GoalPlanner;
import com.rentaren.corecompaion.planner.GoalRequest;
import com.rentaren.corecompaion.planner.GoalType;
import com.rentaren.corecompaion.reaction.PassiveReactionService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_9334;

/**
 * Server side half of the interaction menu flow.
 *
 * Every action reachable from the menu is re-validated here at click
 * time, because the client UI can be stale or forged. {@link #handleChoice}
 * rejects unknown ids, busy emotes and anything {@link #isAvailable}
 * refuses (ownership, range, relationship gates, config toggles, cooldowns).
 *
 * Cooldown tables key on the player UUID, not the entity int id.
 */
public final class InteractionHandler {
    /**
     * Holds "<playerUuid>:<interactionId>" keys for consent requests still waiting for an answer.
     * add returns false for a key already present, which is how a second click is refused, and the
     * decision callback removes the key.
     */
    private static final Set<String> PENDING_CONSENT = ConcurrentHashMap.newKeySet();

    /**
     * Only static members, so the constructor is private and the class is never instantiated.
     */
    private InteractionHandler() {
    }

    /**
     * Sends nothing unless the companion is in a class_3218 world. The bond attempt runs before
     * the level is read and before any availability check, so anything the bond changes on the
     * companion is already in place when isAvailable reads the owner.
     */
    public static void openMenuFor(class_3222 player, CompanionEntity companion) {
        if (!(companion.method_37908() instanceof class_3218)) {
            return;
        }

        companion.markVillageMet();
        UUID playerUuid = player.method_5667();
        long currentTick = companion.method_37908().method_8510();
        // The key is computed once here and used only for the bond check; relationshipLevelFor
        // works out the key again on the next line.
        UUID relationshipKey = relationshipKey(companion, player);
        tryFollowAsFriendIfReady(player, companion, relationshipKey);
        RelationshipLevel relationship = relationshipLevelFor(companion, player);
        List<OpenInteractionMenuPayload.MenuInteraction> available = new ArrayList<>();
        List<OpenInteractionMenuPayload.MenuInteraction> disabled = new ArrayList<>();
        List<String> disabledReasons = new ArrayList<>();

        // Each definition ends up in available, in disabled, or in neither list, depending on
        // which of the two checks below passes.
        for (InteractionDefinition def : InteractionRegistry.all()) {
            // This is the full check, cooldown included, and it is the same check handleChoice
            // repeats when the click arrives.
            if (isAvailable(def, player, companion, playerUuid, currentTick, relationship)) {
                available.add(OpenInteractionMenuPayload.MenuInteraction.from(def));
                continue;
            }

            // Cooldown-only cases show up as grayed-out buttons so the
            // player can see what's temporarily unavailable.
            if (isAvailable(def, player, companion, playerUuid, currentTick, relationship, false) && def.cooldownTicks() > 0) {
                // This branch is reached only when the check without the cooldown passes but the
                // full check fails, so the cooldown is what blocks the entry. Entries whose
                // remaining time reads zero or less are left out of both lists.
                long remainingTicks = InteractionCooldowns.remainingTicks(playerUuid, def.id(), currentTick);
                if (remainingTicks > 0L) {
                    disabled.add(OpenInteractionMenuPayload.MenuInteraction.from(def));
                    // disabled and disabledReasons are parallel lists, one label per greyed entry.
                    // Ticks become whole seconds at 20 ticks per second, rounded up with a floor of
                    // 1: 21 ticks gives "2s", 1 tick gives "1s".
                    disabledReasons.add(Math.max(1L, (long) Math.ceil(remainingTicks / 20.0)) + "s");
                }
            }
        }

        String companionName = companion.method_5476().getString();
        // The payload is sent only when the client can receive this payload id; otherwise the menu
        // is dropped without any message.
        if (ServerPlayNetworking.canSend(player, OpenInteractionMenuPayload.ID)) {
            ServerPlayNetworking.send(player, new OpenInteractionMenuPayload(companion.method_5628(), companionName, available, disabled, disabledReasons));
        }
    }

    /**
     * Returns silently when the world is wrong, the entity is missing, not a CompanionEntity or
     * dead, or the id is unknown. It sends an action-bar message when the companion is busy with
     * an emote or isAvailable refuses the definition.
     */
    public static void handleChoice(class_3222 player, int companionId, String interactionId) {
        // Resolve the entity id in the player's own world.
        if (!(player.method_51469() instanceof class_3218 serverWorld)) {
            return;
        }
        // The id is looked up only in the player's own world, so a companion in another world is
        // never found.
        class_1297 entity = serverWorld.method_8469(companionId);
        if (!(entity instanceof CompanionEntity companion) || !companion.method_5805()) {
            return;
        }

        InteractionDefinition def = InteractionRegistry.get(interactionId).orElse(null);
        if (def == null) {
            return;
        }

        UUID playerUuid = player.method_5667();
        long currentTick = companion.method_37908().method_8510();
        RelationshipLevel relationship = relationshipLevelFor(companion, player);
        // This test runs before isAvailable, which would also refuse an emote while one is
        // playing, so the player gets the specific "wait" message rather than the generic one.
        if (def.emoteId() != null && companion.isEmoting()) {
            player.method_7353(class_2561.method_43470("Wait for the current animation to finish."), true);
            return;
        }
        if (!isAvailable(def, player, companion, playerUuid, currentTick, relationship)) {
            player.method_7353(class_2561.method_43470("That interaction isn't available right now."), true);
            return;
        }

        // Failed or still-pending interactions start no cooldown.
        boolean executed = executeInteraction(player, companion, def);
        // Consent-gated emotes always return false here. Their cooldown and relationship record
        // happen later, inside the consent callback in executeEmote.
        if (!executed) {
            return;
        }

        // The tick is read again after execution, and the result of startCooldown is ignored on
        // this path.
        startCooldown(playerUuid, def, companion.method_37908().method_8510());
        // Consent interactions are recorded in their callback, and offer_food records itself with
        // a weight based on the food's sentiment. relationship_panel and talk are not counted here
        // at all.
        if (!def.requiresConsent() && !"relationship_panel".equals(def.id()) && !"talk".equals(def.id()) && !"offer_food".equals(def.id())) {
            recordRelationshipInteraction(player, companion, def);
        }
    }

    /**
     * Returning true means the interaction finished and should start its cooldown. Fixed ids are
     * matched first; other ids fall to default, where an action command takes priority over an
     * emote, so a definition with both runs only the command.
     */
    private static boolean executeInteraction(class_3222 player, CompanionEntity companion, InteractionDefinition def) {
        return switch (def.id()) {
            case "talk" -> {
                talk(player, companion);
                yield true;
            }
            // This can fail when the player holds no food or the backpack is full, and a failure
            // starts no cooldown.
            case "offer_food" -> offerFood(player, companion);
            case "open_inventory" -> {
                openInventory(player, companion);
                yield true;
            }
            case "relationship_panel" -> {
                openRelationshipPanel(player, companion);
                yield true;
            }
            case "job_board" -> {
                openJobBoard(player, companion);
                yield true;
            }
            case "structure_browser" -> {
                openStructureBrowser(player, companion);
                yield true;
            }
            case "action_queue_panel" -> {
                openActionQueuePanel(player, companion);
                yield true;
            }
            case "follow_me" -> {
                setStaying(companion, player, false);
                yield true;
            }
            case "stay_here" -> {
                setStaying(companion, player, true);
                yield true;
            }
            // Both planner entries return the planner's own success flag, so a refused goal starts
            // no cooldown.
            case "farm_deposit" -> startPlanner(player, GoalType.FARM_CYCLE_DEPOSIT, "Started farm cycle and deposit.");
            case "patrol_base" -> startPlanner(player, GoalType.PATROL_BASE, "Started base patrol.");
            case "shoulder_carry" -> {
                // This yields true whatever the toggle did, so the cooldown always starts.
                companion.toggleShoulderCarryFromInteraction(player);
                yield true;
            }
            case "hand_hold" -> {
                // The disabled flag is checked again here even though isAvailable already refuses
                // hand_hold while it is set.
                if (CompanionEntity.isHandHoldingDisabledForNow()) {
                    player.method_7353(class_2561.method_43470("Hand holding isn't available yet."), true);
                    yield false;
                }
                companion.requestHandHolding(player, false);
                // The hand-hold state is sent after every request, whatever the request's outcome.
                CoreCompaionNetworking.sendHandholdState(companion);
                yield true;
            }
            default -> {
                // A blank command counts as no command, so such a definition falls through to its
                // emote.
                if (def.actionCommand() != null && !def.actionCommand().isBlank()) {
                    yield executeActionCommand(player, def);
                }
                if (def.emoteId() != null) {
                    yield executeEmote(player, companion, def);
                }
                // A definition with neither a command nor an emote does nothing and starts no
                // cooldown.
                yield false;
            }
        };
    }

    /**
     * The command is trimmed, then routed by prefix: clear_queue, "plan ", "remember " or the
     * generic executor. For example, "plan patrol" sends "patrol" to GoalPlanner.parseDirective. A
     * failure message is always shown, a success message only when it is non-blank, and the
     * returned flag decides whether handleChoice starts a cooldown.
     */
    private static boolean executeActionCommand(class_3222 player, InteractionDefinition def) {
        String command = def.actionCommand().trim();
        CompanionActionService.Result result;
        if ("clear_queue".equals(command)) {
            result = CompanionActionService.clearQueue(player);
        } else if (command.startsWith("plan ")) {
            // When the directive does not parse, the result is a failure that quotes the trimmed
            // goal text, for example "Unknown planner goal `xyz`.".
            result = GoalPlanner.parseDirective(command.substring("plan ".length()))
                    .map(request -> GoalPlanner.start(player, request))
                    .orElseGet(() -> CompanionActionService.Result.failure("Unknown planner goal `" + command.substring("plan ".length()).trim() + "`."));
        } else if (command.startsWith("remember ")) {
            // The whole command, including its "remember " prefix, is passed to
            // rememberIntentional.
            CompanionPersistentMemory.MemoryCommandResult memoryResult =
                    CompanionPersistentMemory.rememberIntentional(player, command);
            // This save runs after every remember attempt, whether or not it succeeded.
            CompanionPersistentMemory.saveIfDirty();
            result = memoryResult.success()
                    ? CompanionActionService.Result.success("Memory: " + memoryResult.message() + ".")
                    : CompanionActionService.Result.failure("Could not remember: " + memoryResult.message() + ".");
        } else {
            // Any command without a recognised prefix goes to CompanionActionService.execute.
            result = CompanionActionService.execute(player, command);
        }
        if (result.success()) {
            if (!result.message().isBlank()) {
                player.method_7353(class_2561.method_43470(result.message()), true);
            }
            return true;
        }
        player.method_7353(class_2561.method_43470(result.message()), true);
        return false;
    }

    private static void openInventory(class_3222 player, CompanionEntity companion) {
        companion.openInventoryFor(player);
    }

    /**
     * Builds plain text lines in a fixed order: current planner status, action status, then Queue,
     * Last and Recent only when non-blank, then the inventory description and at most four
     * template summaries.
     */
    private static void openJobBoard(class_3222 player, CompanionEntity companion) {
        List<String> lines = new ArrayList<>();
        lines.add("Current:");
        lines.add(companion.getGoalTaskExecutor().status());
        // Newlines are flattened to spaces so the status takes up exactly one entry in the list.
        lines.add(companion.getActionController().status().replace('\n', ' '));

        String queue = queueLine(companion);
        if (!queue.isBlank()) {
            lines.add("Queue: " + queue);
        }

        String last = companion.getActionController().hudLastOutcomeLine();
        if (!last.isBlank()) {
            lines.add("Last: " + last);
        }

        String recent = companion.recentCompanionEventForPrompt();
        if (!recent.isBlank()) {
            lines.add("Recent: " + recent);
        }

        lines.add("Inventory:");
        lines.add(CompanionInventoryIntentService.describe(companion));

        lines.add("Templates:");
        // The job board shows at most four templates; the structure browser sends the full list.
        CompanionStructureTemplates.templateSummaries(companion).stream()
                .limit(4)
                .forEach(lines::add);

        CoreCompaionNetworking.sendJobBoard(player, new JobBoardPayload(companion.method_5476().getString(), lines));
    }

    private static void openStructureBrowser(class_3222 player, CompanionEntity companion) {
        CoreCompaionNetworking.sendStructureBrowser(player, new StructureBrowserPayload(companion.method_5476().getString(),
                CompanionStructureTemplates.templateSummaries(companion)));
    }

    /**
     * The planner's HUD line is used when it is non-blank; otherwise the action controller's line
     * is used.
     */
    private static void openActionQueuePanel(class_3222 player, CompanionEntity companion) {
        String plannerStatus = companion.getGoalTaskExecutor().hudStatusLine();
        String currentJob = plannerStatus.isBlank() ? companion.getActionController().hudStatusLine() : plannerStatus;
        CoreCompaionNetworking.sendActionQueuePanel(player, new ActionQueuePanelPayload(
                companion.method_5628(),
                companion.method_5476().getString(),
                currentJob,
                queueLine(companion),
                companion.getActionController().hudLastOutcomeLine()
        ));
    }

    /**
     * Shows the queue of whichever system is active: the planner's while it is running, otherwise
     * the action controller's.
     */
    private static String queueLine(CompanionEntity companion) {
        return companion.getGoalTaskExecutor().isRunning()
                ? companion.getGoalTaskExecutor().hudQueueLine()
                : companion.getActionController().hudQueueLine();
    }

    /**
     * Builds a GoalRequest from the type, 0 and "interaction". On success it shows the fixed
     * successMessage instead of the planner's text; on failure it shows the planner's message.
     */
    private static boolean startPlanner(class_3222 player, GoalType type, String successMessage) {
        CompanionActionService.Result result = GoalPlanner.start(
                player,
                new GoalRequest(type, 0, "interaction")
        );
        player.method_7353(class_2561.method_43470(result.success() ? successMessage : result.message()), true);
        return result.success();
    }

    /**
     * Unlocked lists up to twelve interaction names at or below the current tier, followed by
     * "Perk: " lines. Next unlocks lists up to eight names at exactly the next tier plus its
     * perks. At the top tier nextLevel is null, so the next label is "" and the list is empty.
     */
    private static void openRelationshipPanel(class_3222 player, CompanionEntity companion) {
        RelationshipLevel relationship = relationshipLevelFor(companion, player);
        InteractionRelationshipTracker.RelationshipProgress progress =
                InteractionRelationshipTracker.progress(relationshipKey(companion, player), relationship);
        // The names are copied into an ArrayList because Stream.toList returns an unmodifiable
        // list and perk lines are appended to it.
        List<String> unlocked = new ArrayList<>(interactionNamesAtOrBelow(progress.level()));
        RelationshipPerks.perkLines(progress.level()).stream().map(line -> "Perk: " + line).forEach(unlocked::add);
        // The immutable List.of() is used only when nextLevel is null, and the append below is
        // skipped in exactly that case.
        List<String> nextUnlocks = progress.nextLevel() == null
                ? List.of()
                : new ArrayList<>(interactionNamesAt(progress.nextLevel()));
        if (progress.nextLevel() != null) {
            RelationshipPerks.nextPerkLines(progress.nextLevel()).stream().map(line -> "Perk: " + line).forEach(nextUnlocks::add);
        }

        CoreCompaionNetworking.sendRelationshipPanel(player, new RelationshipPanelPayload(
                companion.method_5476().getString(),
                relationshipLabel(progress.level()),
                progress.interactionCount(),
                progress.nextLevel() == null ? "" : relationshipLabel(progress.nextLevel()),
                progress.interactionsUntilNext(),
                progress.recentEvents(),
                unlocked,
                nextUnlocks
        ));
    }

    /**
     * Sends the fixed line "Hi." with the flag set to true.
     */
    private static void talk(class_3222 player, CompanionEntity companion) {
        // Forced ask: the player picked "Talk" on purpose.
        CoreCompaionResponder.ask(player, companion, "Hi.", true);
    }

    /**
     * Takes food from the main hand first, then the off hand. One item is placed in the backpack
     * before anything is taken from the player, so a full backpack fails without losing the item.
     */
    private static boolean offerFood(class_3222 player, CompanionEntity companion) {
        OfferedFood offered = offeredFood(player);
        if (offered == null) {
            player.method_7353(class_2561.method_43470("Hold food in your main hand or off hand to offer it."), true);
            return false;
        }

        // This is a one-item copy, so the backpack receives exactly one item whatever the size of
        // the held stack.
        class_1799 single = offered.stack().method_46651(1);
        String foodName = single.method_7964().getString();
        class_1799 remainder = companion.getBackpackInventory().addStack(single);
        // With a count of one, a non-empty remainder means the item did not fit at all.
        if (!remainder.method_7960()) {
            player.method_7353(class_2561.method_43470(companion.method_5476().getString() + "'s backpack is full."), true);
            return false;
        }

        // One item is removed from the player's real stack unless field_7477 is set on the
        // player's method_31549 result.
        if (!player.method_31549().field_7477) {
            offered.stack().method_7934(1);
        }

        CompanionFoodPreferences.Sentiment sentiment = CompanionFoodPreferences.sentiment(companion, single);
        // The sentiment becomes the relationship weight: favorite 14, neutral 7, disliked 3.
        int weight = switch (sentiment) {
            case FAVORITE -> 14;
            case NEUTRAL -> 7;
            case DISLIKED -> 3;
        };
        CoreCompaionResponder.speakFoodReaction(player, companion, foodName, sentiment);
        // The food is recorded as "Offered <food>", which is why handleChoice skips its generic
        // record for offer_food.
        recordConversation(player, companion, "Offered " + foodName, weight);
        return true;
    }

    /**
     * Speaks the level change and stores a memory with the value 75. The label is lowercased
     * inside the sentence, so CLOSE reads "close friend".
     */
    private static void announceRelationshipMilestone(
            class_3222 player,
            CompanionEntity companion,
            InteractionRelationshipTracker.RelationshipMilestone milestone
    ) {
        CoreCompaionResponder.speakRelationshipShift(player, companion, milestone.level());
        CompanionPersistentMemory.rememberMeaningfulEvent(
                player,
                "relationship deepened",
                companion.method_5476().getString() + " grew closer to the player and now feels " + relationshipLabel(milestone.level()).toLowerCase(Locale.ROOT) + " toward them.",
                75
        );
    }

    private static void recordRelationshipInteraction(class_3222 player, CompanionEntity companion, InteractionDefinition def) {
        recordConversation(player, companion, def.displayName(), interactionWeight(def));
    }

    /**
     * Weight comes from the definition's minimum tier, with one extra point for the "physical"
     * category. For example, a CLOSE physical interaction weighs 3 + 1 = 4, and a STRANGER one
     * weighs 1.
     */
    private static int interactionWeight(InteractionDefinition def) {
        int weight = switch (def.minRelationship()) {
            case STRANGER, ACQUAINTANCE -> 1;
            case FRIEND -> 2;
            case CLOSE -> 3;
            case DATING, BONDED -> 4;
        };
        if ("physical".equals(def.category())) {
            weight += 1;
        }
        return weight;
    }

    /**
     * Does nothing for a null or dead companion, for a player who is not the owner of an owned
     * companion, or when the two are in different worlds or the method_5858 value exceeds 256.0.
     * That is the same measure isAvailable compares with range*range, so 256.0 matches a range of
     * 16.
     */
    public static void recordConversation(class_3222 player, CompanionEntity companion, String interactionName, int weight) {
        if (player == null || companion == null || !companion.method_5805()) {
            return;
        }
        UUID ownerUuid = companion.getOwnerUuid();
        if (ownerUuid != null && !ownerUuid.equals(player.method_5667())) {
            return;
        }
        if (player.method_51469() != companion.method_37908() || companion.method_5858(player) > 256.0D) {
            return;
        }

        companion.markVillageMet();
        UUID key = relationshipKey(companion, player);
        InteractionRelationshipTracker.RelationshipMilestone milestone =
                InteractionRelationshipTracker.recordInteraction(key, interactionName, weight);
        // The milestone is announced only when it reports a level-up, not for every recorded
        // interaction.
        if (milestone != null && milestone.levelUp()) {
            announceRelationshipMilestone(player, companion, milestone);
        }
        // Running the bond check after recording lets a companion that reaches FRIEND through this
        // interaction bond with the player straight away.
        tryFollowAsFriendIfReady(player, companion, key);
    }

    /**
     * Builds prompt text from the tier, the interaction count, a fixed style line for each tier
     * and the next-tier goal. A null player or companion gives the fixed "unknown" sentence.
     */
    public static String relationshipPromptContext(class_3222 player, CompanionEntity companion) {
        if (player == null || companion == null) {
            return "Relationship state: unknown.";
        }

        RelationshipLevel relationship = relationshipLevelFor(companion, player);
        InteractionRelationshipTracker.RelationshipProgress progress =
                InteractionRelationshipTracker.progress(relationshipKey(companion, player), relationship);
        // The gendered partner word is used only when this player owns the companion; otherwise
        // the text says "potential partner".
        String partner = companion.getOwnerUuid() != null && companion.isOwnedBy(player.method_5667()) ? partnerLabel(companion) : "potential partner";
        String style = switch (relationship) {
            case STRANGER -> "Reserved and cautious. She can show curiosity or a small smile, but keeps clear boundaries and avoids romantic certainty.";
            case ACQUAINTANCE -> "Warmer but still guarded. She may tease lightly, notice details, and admit small interest without promising herself yet.";
            case FRIEND -> "Trusting and expressive. She can show concern, warmth, pride, and playful attachment, but should still avoid instant soulmate intensity.";
            case CLOSE -> "Very close friends. She can be affectionate, loyal, protective, and a little vulnerable, but she is not dating the player yet.";
            case DATING -> "Dating is believable now. She can be romantic, flustered, playful, protective, and emotionally specific, while still having her own boundaries.";
            case BONDED -> "She is the player's " + partner + ". She should sound emotionally present, comfortable with affection, and personally invested, not generic or assistant-like.";
        };
        // At the top tier there is no next level, so a fixed sentence replaces the countdown.
        String next = progress.nextLevel() == null
                ? "No higher relationship tier remains."
                : "Next relationship tier: "
                + relationshipLabel(progress.nextLevel())
                + " in " + progress.interactionsUntilNext() + " interaction(s).";
        return "Relationship state: "
                + relationshipLabel(relationship)
                + " after " + progress.interactionCount() + " shared interaction(s). "
                + style
                + " " + next
                + " Emotional rule: scale warmth with this tier. If the player is affectionate, answer with a real feeling or boundary first, then at most one question. Avoid flat approvals like \"sounds nice\" when a more personal reaction fits. For mild flirting, do not jump straight to love, dating, rejection, or formal consent language; let interest build through curiosity, teasing, and Minecraft-world details.";
    }

    /**
     * Planner work is cancelled and the controller stopped before the presence flag changes, so no
     * queued task keeps running after the switch.
     */
    private static void setStaying(CompanionEntity companion, class_3222 player, boolean stay) {
        // Presence-state changes interrupt current work and stop the
        // action controller instead of running behind it.
        companion.getGoalTaskExecutor().cancel(stay ? "stay here interaction" : "follow me interaction");
        companion.getActionController().stop();
        companion.setStaying(stay);
        String msg = stay
                ? companion.method_5476().getString() + " will sit and stay here."
                : companion.method_5476().getString() + " will follow you.";
        player.method_7353(class_2561.method_43470(msg), true);
    }

    /**
     * A missing emote definition gives false. For consent emotes the request is sent and false is
     * returned straight away, so handleChoice starts no cooldown; the callback does that later.
     */
    private static boolean executeEmote(class_3222 player, CompanionEntity companion, InteractionDefinition def) {
        EmoteDefinition emote = EmoteRegistry.get(def.emoteId()).orElse(null);
        if (emote == null) {
            return false;
        }

        if (def.requiresConsent()) {
            String consentKey = player.method_5667() + ":" + def.id();
            if (!PENDING_CONSENT.add(consentKey)) {
                player.method_7353(class_2561.method_43470("Give her a moment to answer."), true);
                return false;
            }
            // The key is removed first, so any decision, accepted or not, lets the player ask
            // again. The decision text is sent with false, where the other messages pass true.
            AffectionConsentService.request(player, companion, consentKind(def), decision -> {
                PENDING_CONSENT.remove(consentKey);
                if (!decision.message().isBlank()) {
                    player.method_7353(class_2561.method_43470(decision.message()), false);
                }
                if (decision.accepted()) {
                    // Time has passed since the click, so ownership, range, tier, toggles,
                    // cooldown and emote state are checked again.
                    if (!canTriggerAfterConsent(player, companion, def)) {
                        player.method_7353(class_2561.method_43470("That interaction isn't available anymore."), true);
                        return;
                    }
                    // The cooldown is consumed here, and a false result stops the emote.
                    if (!startCooldown(player.method_5667(), def, companion.method_37908().method_8510())) {
                        player.method_7353(class_2561.method_43470("That interaction is still on cooldown."), true);
                        return;
                    }
                    // The relationship is recorded only when the emote actually started.
                    if (triggerEmote(player, companion, emote, def)) {
                        recordRelationshipInteraction(player, companion, def);
                    }
                }
            });
            return false;
        }

        return triggerEmote(player, companion, emote, def);
    }

    /**
     * Narrow AI entry point for emotes that need no consent.
     * Consent-gated emotes still have to go through the player menu;
     * nothing the model says may bypass that gate.
     */
    public static boolean triggerAiEmote(class_3222 player, CompanionEntity companion, String interactionId) {
        // An unknown id, or a definition without an emote, is refused before the consent test.
        InteractionDefinition def = InteractionRegistry.get(interactionId).orElse(null);
        if (def == null || def.emoteId() == null) {
            return false;
        }
        if (def.requiresConsent()) {
            CoreCompaionMod.LOGGER.warn("triggerAiEmote refused consent-tier emote '{}' without prior consent.", interactionId);
            return false;
        }
        EmoteDefinition emote = EmoteRegistry.get(def.emoteId()).orElse(null);
        // The busy state is checked here so triggerEmote never sends its "wait" message for an AI
        // request.
        if (emote == null || companion.isEmoting()) {
            return false;
        }
        // No ownership, range, tier or cooldown check runs on this path, and no cooldown or
        // relationship record follows the emote.
        return triggerEmote(player, companion, emote, def);
    }

    /**
     * Model-initiated activity, run only through narrow typed entry points.
     */
    public static boolean runInitiatedAction(class_3222 player, CompanionEntity companion, String interactionId) {
        // A null player or companion, or a dead companion, gives false before the id is looked at.
        if (player == null || companion == null || !companion.method_5805()) {
            return false;
        }

        return switch (interactionId) {
            // The result of starting the shoulder carry is returned as is.
            case "shoulder_carry" -> companion.startShoulderCarry(player);
            case "hand_hold" -> {
                if (CompanionEntity.isHandHoldingDisabledForNow()) {
                    yield false;
                }
                // The hand-hold state is sent whether or not hand holding started, and the result
                // follows started.
                boolean started = companion.startAiHandholding(player, false, "She asked the player to hold hands and they said yes.");
                CoreCompaionNetworking.sendHandholdState(companion);
                yield started;
            }
            default -> {
                InteractionDefinition def = InteractionRegistry.get(interactionId).orElse(null);
                // Any registered interaction that has an emote can run here, as long as the
                // companion is not already playing one.
                if (def == null || def.emoteId() == null || companion.isEmoting()) {
                    yield false;
                }
                EmoteDefinition emote = EmoteRegistry.get(def.emoteId()).orElse(null);
                yield emote != null && triggerEmote(player, companion, emote, def);
            }
        };
    }

    /**
     * Only "hug" maps to HUG; every other id, kiss included, maps to KISS.
     */
    private static AffectionConsentService.AffectionKind consentKind(InteractionDefinition def) {
        return switch (def.id()) {
            case "hug" -> AffectionConsentService.AffectionKind.HUG;
            default -> AffectionConsentService.AffectionKind.KISS;
        };
    }

    /**
     * Refuses with a message while another emote is playing. When lockMovement is set it calls
     * method_6340 on the companion's method_5942 before starting the emote, then links a paired
     * player if there is one and sends the sync payload.
     */
    private static boolean triggerEmote(class_3222 player, CompanionEntity companion, EmoteDefinition emote, InteractionDefinition def) {
        if (companion.isEmoting()) {
            player.method_7353(class_2561.method_43470("Wait for the current animation to finish."), true);
            return false;
        }

        if (emote.lockMovement()) {
            companion.method_5942().method_6340();
        }
        // The emote starts on the server before the payload is built, so isEmoting blocks
        // overlapping requests from then on.
        companion.startEmote(emote.id(), emote.durationTicks());
        // A paired emote also locks the player; the payload carries the
        // paired player's id so clients can animate both sides.
        int pairedPlayerId = PairedEmoteLock.startIfPaired(player, companion, emote.id(), emote.durationTicks());
        EmoteSyncPayload payload = new EmoteSyncPayload(companion.method_5628(), emote.id(), emote.durationTicks(), pairedPlayerId);

        // Every player tracking the companion receives the payload, and the acting player is also
        // sent it directly below.
        for (class_3222 recipient : PlayerLookup.tracking(companion)) {
            if (ServerPlayNetworking.canSend(recipient, EmoteSyncPayload.ID)) {
                ServerPlayNetworking.send(recipient, payload);
            }
        }
        if (ServerPlayNetworking.canSend(player, EmoteSyncPayload.ID)) {
            ServerPlayNetworking.send(player, payload);
        }

        // Underscores become spaces and "s!" ("es!" after an s) is appended: "hug" shows "<name> hugs!", "kiss" "kisses!".
        String displayId = emote.id().replace('_', ' ');
        player.method_7353(class_2561.method_43470(companion.method_5476().getString() + " " + displayId + (displayId.endsWith("s") ? "es!" : "s!")), true);
        // Only the kiss interaction triggers the passive reaction.
        if ("kiss".equals(def.id())) {
            PassiveReactionService.kissed(companion);
        }
        return true;
    }

    /**
     * Returns false for a null player or companion, when method_14239 is true, when either one is
     * dead, or when they are in different worlds. Otherwise it runs the full availability check,
     * cooldown included.
     */
    private static boolean canTriggerAfterConsent(class_3222 player, CompanionEntity companion, InteractionDefinition def) {
        if (player == null || companion == null || player.method_14239() || !player.method_5805() || !companion.method_5805()) {
            return false;
        }
        if (player.method_51469() != companion.method_37908()) {
            return false;
        }
        UUID playerUuid = player.method_5667();
        long currentTick = companion.method_37908().method_8510();
        RelationshipLevel relationship = relationshipLevelFor(companion, player);
        return isAvailable(def, player, companion, playerUuid, currentTick, relationship, true);
    }

    /**
     * A cooldown of zero or less always counts as started; otherwise consume decides, and a false
     * result means the interaction is still cooling down.
     */
    private static boolean startCooldown(UUID playerUuid, InteractionDefinition def, long currentTick) {
        return def.cooldownTicks() <= 0
                || InteractionCooldowns.consume(playerUuid, def.id(), currentTick, def.cooldownTicks());
    }

    /**
     * This overload always includes the cooldown check.
     */
    private static boolean isAvailable(
            InteractionDefinition def,
            class_1657 player,
            CompanionEntity companion,
            UUID playerUuid,
            long currentTick,
            RelationshipLevel relationship
    ) {
        return isAvailable(def, player, companion, playerUuid, currentTick, relationship, true);
    }

    /**
     * Checks run in order: ownership, the hand-hold switch, range, tier, config toggle, cooldown
     * when asked, then emote busy state. Range compares method_5858 with range squared, so a range
     * of 4 allows values up to 16. The busy state only matters for definitions that have an emote.
     */
    private static boolean isAvailable(
            InteractionDefinition def,
            class_1657 player,
            CompanionEntity companion,
            UUID playerUuid,
            long currentTick,
            RelationshipLevel relationship,
            boolean checkCooldown
    ) {
        UUID ownerUuid = companion.getOwnerUuid();
        if (ownerUuid != null && !ownerUuid.equals(playerUuid)) {
            return false;
        }
        if ("hand_hold".equals(def.id()) && CompanionEntity.isHandHoldingDisabledForNow()) {
            return false;
        }
        if (companion.method_5858(player) > def.range() * def.range()) {
            return false;
        }
        if (!relationship.isAtLeast(def.minRelationship())) {
            return false;
        }
        // A definition with no toggle skips this test.
        if (def.configToggle() != null && !isConfigToggleEnabled(def.configToggle())) {
            return false;
        }
        if (checkCooldown && def.cooldownTicks() > 0 && !InteractionCooldowns.isReady(playerUuid, def.id(), currentTick)) {
            return false;
        }
        return def.emoteId() == null || !companion.isEmoting();
    }

    /**
     * Any toggle name other than the two listed counts as enabled.
     */
    private static boolean isConfigToggleEnabled(String configToggle) {
        return switch (configToggle) {
            case "kissing" -> CoreCompaionMod.config().kissingEnabled();
            case "handHolding" -> CoreCompaionMod.config().handHoldingEnabled();
            default -> true;
        };
    }

    /**
     * The level is looked up under the same key that relationship progress is recorded with.
     */
    public static RelationshipLevel relationshipLevelFor(CompanionEntity companion, class_1657 player) {
        return InteractionRelationshipTracker.getLevel(relationshipKey(companion, player));
    }

    public static UUID relationshipKeyFor(CompanionEntity companion, class_1657 player) {
        return relationshipKey(companion, player);
    }

    /**
     * A companion owned by this player and not village-spawned uses the player's UUID as the key.
     * Every other pair gets a name-based UUID from a seed joining both UUIDs, so each player and
     * companion pair has its own stable key.
     */
    private static UUID relationshipKey(CompanionEntity companion, class_1657 player) {
        UUID playerUuid = player.method_5667();
        UUID ownerUuid = companion.getOwnerUuid();
        if (ownerUuid != null && ownerUuid.equals(playerUuid) && !companion.isVillageSpawned()) {
            return playerUuid;
        }

        String seed = "corecompaion-village-relationship:" + playerUuid + ":" + companion.method_5667();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Once an unowned companion reaches FRIEND with the player, she bonds
     * with the player, says so, and remembers the moment.
     */
    private static void tryFollowAsFriendIfReady(class_3222 player, CompanionEntity companion, UUID relationshipKey) {
        // An owned companion never bonds again here.
        if (companion.getOwnerUuid() != null) {
            return;
        }
        if (!InteractionRelationshipTracker.getLevel(relationshipKey).isAtLeast(RelationshipLevel.FRIEND)) {
            return;
        }
        // When bonding fails, nothing is said and no memory is stored.
        if (!CompanionManager.bondWithPlayer(player, companion)) {
            return;
        }
        // The speech and the memory, stored with the value 85, happen only after a successful
        // bond.
        CompanionLineGenerator.speakIntent(
                player,
                companion,
                "you have come to trust them enough to travel together with them now, and you want to say so warmly \u2014 you two are friends first"
        );
        CompanionPersistentMemory.rememberMeaningfulEvent(
                player,
                "relationship friend follow",
                companion.method_5476().getString() + " trusted the player enough to follow them as a friend.",
                85
        );
    }

    /**
     * The main hand takes priority. The live stack is wrapped rather than copied, so offerFood can
     * shrink what the player holds. It returns null when neither hand qualifies.
     */
    private static OfferedFood offeredFood(class_3222 player) {
        class_1799 mainHand = player.method_5998(class_1268.field_5808);
        if (isFood(mainHand)) {
            return new OfferedFood(mainHand);
        }
        class_1799 offHand = player.method_5998(class_1268.field_5810);
        if (isFood(offHand)) {
            return new OfferedFood(offHand);
        }
        return null;
    }

    /**
     * A stack counts as food when it is non-null, non-empty and has a non-null
     * class_9334.field_50075 value.
     */
    private static boolean isFood(class_1799 stack) {
        return stack != null
                && !stack.method_7960()
                && stack.method_58694(class_9334.field_50075) != null;
    }

    /**
     * The role is lowercased before matching, so "Male" also gives "boyfriend"; any other role
     * gives "partner".
     */
    private static String partnerLabel(CompanionEntity companion) {
        String role = companion.getVillageRole().toLowerCase(Locale.ROOT);
        if ("male".equals(role)) {
            return "boyfriend";
        }
        if ("female".equals(role)) {
            return "girlfriend";
        }
        return "partner";
    }

    /**
     * Sorted by tier and then name, so the lowest-tier names fill the twelve slots first.
     */
    private static List<String> interactionNamesAtOrBelow(RelationshipLevel level) {
        return InteractionRegistry.all().stream()
                .filter(def -> level.isAtLeast(def.minRelationship()))
                .sorted(Comparator.comparing(InteractionDefinition::minRelationship).thenComparing(InteractionDefinition::displayName))
                .map(InteractionDefinition::displayName)
                .limit(12)
                .toList();
    }

    /**
     * Matches the exact tier only, sorted by name and capped at eight.
     */
    private static List<String> interactionNamesAt(RelationshipLevel level) {
        return InteractionRegistry.all().stream()
                .filter(def -> def.minRelationship() == level)
                .sorted(Comparator.comparing(InteractionDefinition::displayName))
                .map(InteractionDefinition::displayName)
                .limit(8)
                .toList();
    }

    /**
     * Null gives "", CLOSE gives "Close friend" and BONDED gives "Partner". Any other name is
     * lowercased, with underscores turned into spaces, and then capitalised, so DATING gives
     * "Dating".
     */
    private static String relationshipLabel(RelationshipLevel level) {
        if (level == null) {
            return "";
        }
        if (level == RelationshipLevel.CLOSE) {
            return "Close friend";
        }
        if (level == RelationshipLevel.BONDED) {
            return "Partner";
        }
        String name = level.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return name.substring(0, 1).toUpperCase(Locale.ROOT) + name.substring(1);
    }

    /**
     * Holds the player's actual stack, so removing an item through it changes the player's hand.
     */
    private record OfferedFood(class_1799 stack) {
    }
}
