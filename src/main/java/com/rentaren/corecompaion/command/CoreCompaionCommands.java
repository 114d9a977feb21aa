/*
 * Registers the /corecompaion command tree with Fabric's command registration event and turns each
 * command that runs into a call on the companion services. Most handlers take the invoking player
 * from the command source, build a space-separated action string such as "follow 4" or "mine
 * <block> 1 24", hand it to CompanionActionService.execute, and report the returned Result through
 * sendActionResult. Other handlers look up the player's companion through CompanionManager.getFor
 * and act on the entity directly, answering with a shared "No active companion found" error when
 * there is none. Gates built from isPlayerSource, debugOnly and a permission check decide which
 * nodes a source can reach. Every handler returns 1 for success and 0 for failure, which is the
 * value Brigadier passes back as the command result.
 */
package com.rentaren.corecompaion.command;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionCatalog;
import com.rentaren.corecompaion.action.CompanionActionRegistry;
import com.rentaren.corecompaion.action.CompanionActionService;
import com.rentaren.corecompaion.action.CompanionStructureTemplates;
import com.rentaren.corecompaion.companion.CompanionCharacterSetupService;
import com.rentaren.corecompaion.companion.CompanionLostTeleportService;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.companion.CompanionStartMode;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.debug.CompanionDebugService;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.entity.CompanionExpression;
import com.rentaren.corecompaion.entity.HandholdRuntimeState;
import com.rentaren.corecompaion.entity.HoldBreakReason;
import com.rentaren.corecompaion.interaction.CompanionInitiatedRequestService;
import com.rentaren.corecompaion.interaction.pack.InteractionPackLoader;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import com.rentaren.corecompaion.ollama.CoreCompaionResponder;
import com.rentaren.corecompaion.ollama.PromptDebugDumper;
import com.rentaren.corecompaion.planner.GoalType;
import com.rentaren.corecompaion.reaction.EscapeAttemptTracker;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_7923;

/**
 * Holds only static members and keeps no state of its own between commands, so each invocation
 * reads the config and looks up the companion again.
 */
public final class CoreCompaionCommands {
    /**
     * Private so the class is never instantiated.
     */
    private CoreCompaionCommands() {
    }

    /**
     * Only subscribes a callback; the lambda builds and registers the whole tree each time the
     * registration event fires. It must therefore be called during mod setup, before the server
     * builds its command dispatcher, or none of these commands exist.
     */
    public static void register() {
        // Every command hangs off the "corecompaion" literal. Branches with no requires clause
        // (ask, recall, where, help, reload) can also be run by non-player sources, so their
        // handlers or the services they call can receive a null player; ask checks for this
        // itself. Defaults for optional arguments live in the paired handlers below, not in the
        // tree, while integer bounds such as 1..24 for follow distance are enforced by
        // IntegerArgumentType before any handler runs. The "femal" literal routes to the same
        // handler as "female". reload is gated on permission level 2 instead of on being a player.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> dispatcher.register(class_2170.method_9247("corecompaion")
            .then(class_2170.method_9247("ask")
                .then(class_2170.method_9244("message", StringArgumentType.greedyString())
                    .executes(CoreCompaionCommands::ask)))
            .then(class_2170.method_9247("spawn")
                .requires(CoreCompaionCommands::isPlayerSource)
                .executes(CoreCompaionCommands::spawn))
            .then(class_2170.method_9247("remove")
                .requires(CoreCompaionCommands::isPlayerSource)
                .executes(CoreCompaionCommands::remove))
            .then(class_2170.method_9247("recall")
                .executes(CoreCompaionCommands::recall))
            .then(class_2170.method_9247("where")
                .executes(CoreCompaionCommands::where))
            .then(class_2170.method_9247("help")
                .executes(CoreCompaionCommands::help))
            .then(rememberCommandTree())
            .then(class_2170.method_9247("setup")
                .requires(CoreCompaionCommands::isPlayerSource)
                .then(class_2170.method_9247("female")
                    .executes(CoreCompaionCommands::setupFemale))
                .then(class_2170.method_9247("femal")
                    .executes(CoreCompaionCommands::setupFemale))
                .then(class_2170.method_9247("male")
                    .executes(CoreCompaionCommands::setupMale)))
            .then(class_2170.method_9247("start")
                .requires(CoreCompaionCommands::isPlayerSource)
                .then(class_2170.method_9247("bonded")
                    .executes(CoreCompaionCommands::startBonded))
                .then(class_2170.method_9247("village")
                    .executes(CoreCompaionCommands::startVillage)))
            .then(class_2170.method_9247("carry")
                .requires(CoreCompaionCommands::isPlayerSource)
                .executes(CoreCompaionCommands::carry))
            .then(class_2170.method_9247("request")
                .requires(CoreCompaionCommands::isPlayerSource)
                .then(class_2170.method_9247("yes")
                    .executes(CoreCompaionCommands::requestYes))
                .then(class_2170.method_9247("no")
                    .executes(CoreCompaionCommands::requestNo)))
            .then(class_2170.method_9247("dismount")
                .requires(CoreCompaionCommands::isPlayerSource)
                .executes(CoreCompaionCommands::dismount))
            .then(debugOnly(class_2170.method_9247("handhold")
                .executes(CoreCompaionCommands::handholdStatus)
                .then(class_2170.method_9247("status")
                    .executes(CoreCompaionCommands::handholdStatus))
                .then(class_2170.method_9247("start")
                    .executes(CoreCompaionCommands::handholdStartAuto)
                    .then(class_2170.method_9247("left")
                        .executes(CoreCompaionCommands::handholdStartLeft))
                    .then(class_2170.method_9247("right")
                        .executes(CoreCompaionCommands::handholdStartRight)))
                .then(class_2170.method_9247("stop")
                    .executes(CoreCompaionCommands::handholdStop))
                .then(handholdDebugCommand("debug"))))
            .then(class_2170.method_9247("playerlead")
                .requires(CoreCompaionCommands::isPlayerSource)
                .executes(CoreCompaionCommands::playerLeadStatus)
                .then(class_2170.method_9247("status")
                    .executes(CoreCompaionCommands::playerLeadStatus))
                .then(class_2170.method_9247("attach")
                    .executes(CoreCompaionCommands::playerLeadAttach))
                .then(class_2170.method_9247("release")
                    .executes(CoreCompaionCommands::playerLeadRelease)))
            .then(debugOnly(class_2170.method_9247("expression")
                .then(class_2170.method_9244("state", StringArgumentType.word())
                    .executes(CoreCompaionCommands::expression))))
            .then(debugOnly(class_2170.method_9247("debug")
                .executes(CoreCompaionCommands::debugStatus)
                .then(class_2170.method_9247("prompts")
                    .executes(CoreCompaionCommands::debugPrompts))
                .then(class_2170.method_9247("baritone")
                    .executes(CoreCompaionCommands::baritoneDebug)
                    .then(class_2170.method_9247("failures")
                        .executes(CoreCompaionCommands::baritoneFailures))
                    .then(class_2170.method_9247("test")
                        .then(class_2170.method_9247("goto")
                            .executes(CoreCompaionCommands::baritoneTestGoto))
                        .then(class_2170.method_9247("mine")
                            .executes(CoreCompaionCommands::baritoneTestMine))
                        .then(class_2170.method_9247("build")
                            .executes(CoreCompaionCommands::baritoneTestBuild))))
                .then(handholdDebugCommand("handhold"))))
            .then(class_2170.method_9247("action")
                .requires(CoreCompaionCommands::isPlayerSource)
                .then(debugOnly(class_2170.method_9247("commands")
                    .executes(CoreCompaionCommands::actionCommands)))
                .then(class_2170.method_9247("status")
                    .executes(CoreCompaionCommands::actionStatus))
                .then(class_2170.method_9247("queue")
                    .executes(CoreCompaionCommands::actionQueueStatus)
                    .then(class_2170.method_9247("status")
                        .executes(CoreCompaionCommands::actionQueueStatus))
                    .then(class_2170.method_9247("clear")
                        .executes(CoreCompaionCommands::actionQueueClear))
                    .then(class_2170.method_9244("command", StringArgumentType.greedyString())
                        .executes(CoreCompaionCommands::actionQueueCommand)))
                .then(class_2170.method_9247("inventory_intent")
                    .executes(CoreCompaionCommands::actionInventoryIntentStatus)
                    .then(class_2170.method_9247("status")
                        .executes(CoreCompaionCommands::actionInventoryIntentStatus))
                    .then(class_2170.method_9247("clear")
                        .executes(CoreCompaionCommands::actionInventoryIntentClear))
                    .then(class_2170.method_9247("protect")
                        .then(class_2170.method_9244("item_id", StringArgumentType.word())
                            .executes(CoreCompaionCommands::actionInventoryIntentProtect)))
                    .then(class_2170.method_9247("unprotect")
                        .then(class_2170.method_9244("item_id", StringArgumentType.word())
                            .executes(CoreCompaionCommands::actionInventoryIntentUnprotect)))
                    .then(class_2170.method_9247("throwaway")
                        .then(class_2170.method_9244("item_id", StringArgumentType.word())
                            .executes(CoreCompaionCommands::actionInventoryIntentThrowaway))))
                .then(class_2170.method_9247("combat_mode")
                    .executes(CoreCompaionCommands::actionCombatModeStatus)
                    .then(class_2170.method_9247("passive")
                        .executes(CoreCompaionCommands::actionCombatModePassive))
                    .then(class_2170.method_9247("defend")
                        .executes(CoreCompaionCommands::actionCombatModeDefend))
                    .then(class_2170.method_9247("assist")
                        .executes(CoreCompaionCommands::actionCombatModeAssist)))
                .then(class_2170.method_9247("care_mode")
                    .executes(CoreCompaionCommands::actionCareModeStatus)
                    .then(class_2170.method_9247("passive")
                        .executes(CoreCompaionCommands::actionCareModePassive))
                    .then(class_2170.method_9247("balanced")
                        .executes(CoreCompaionCommands::actionCareModeBalanced))
                    .then(class_2170.method_9247("guard")
                        .executes(CoreCompaionCommands::actionCareModeGuard))
                    .then(class_2170.method_9247("retreat")
                        .executes(CoreCompaionCommands::actionCareModeRetreat))
                    .then(class_2170.method_9247("full")
                        .executes(CoreCompaionCommands::actionCareModeFull)))
                .then(class_2170.method_9247("locations")
                    .executes(CoreCompaionCommands::actionLocationsAll)
                    .then(class_2170.method_9247("base")
                        .executes(CoreCompaionCommands::actionLocationsBase))
                    .then(class_2170.method_9247("farm")
                        .executes(CoreCompaionCommands::actionLocationsFarm))
                    .then(class_2170.method_9247("coordinate")
                        .executes(CoreCompaionCommands::actionLocationsCoordinate)))
                .then(class_2170.method_9247("locate_village")
                    .executes(CoreCompaionCommands::actionLocateVillage))
                .then(class_2170.method_9247("remember_location")
                    .then(class_2170.method_9247("base")
                        .executes(CoreCompaionCommands::actionRememberBaseDefault)
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                            .executes(CoreCompaionCommands::actionRememberBaseNamed)))
                    .then(class_2170.method_9247("farm")
                        .executes(CoreCompaionCommands::actionRememberFarmDefault)
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                            .executes(CoreCompaionCommands::actionRememberFarmNamed)))
                    .then(class_2170.method_9247("coordinate")
                        .executes(CoreCompaionCommands::actionRememberCoordinateDefault)
                        .then(class_2170.method_9244("name", StringArgumentType.word())
                            .executes(CoreCompaionCommands::actionRememberCoordinateNamed))))
                .then(debugOnly(class_2170.method_9247("backend")
                    .executes(CoreCompaionCommands::actionBackend)))
                .then(class_2170.method_9247("stay")
                    .executes(CoreCompaionCommands::actionStay))
                .then(class_2170.method_9247("follow")
                    .executes(CoreCompaionCommands::actionFollowDefault)
                    .then(class_2170.method_9244("distance", IntegerArgumentType.integer(1, 24))
                        .executes(CoreCompaionCommands::actionFollowWithDistance)))
                .then(class_2170.method_9247("surface")
                    .executes(CoreCompaionCommands::actionSurface))
                .then(class_2170.method_9247("sleep_routine")
                    .executes(CoreCompaionCommands::actionSleepRoutine))
                .then(class_2170.method_9247("sort_inventory")
                    .executes(CoreCompaionCommands::actionSortInventory))
                .then(class_2170.method_9247("deposit_items")
                    .executes(CoreCompaionCommands::actionDepositItemsDefault)
                    .then(class_2170.method_9244("item_id", StringArgumentType.word())
                        .executes(CoreCompaionCommands::actionDepositItemsNamed)
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 24))
                            .executes(CoreCompaionCommands::actionDepositItemsNamedRadius))))
                .then(debugOnly(class_2170.method_9247("explore")
                    .executes(CoreCompaionCommands::actionExploreDefault)
                    .then(class_2170.method_9244("radius", IntegerArgumentType.integer(4, 64))
                        .executes(CoreCompaionCommands::actionExploreWithRadius)
                        .then(class_2170.method_9244("stops", IntegerArgumentType.integer(1, 12))
                            .executes(CoreCompaionCommands::actionExploreWithRadiusAndStops)))))
                .then(debugOnly(class_2170.method_9247("collect_items")
                    .executes(CoreCompaionCommands::actionCollectItemsDefault)
                    .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 64))
                        .executes(CoreCompaionCommands::actionCollectItemsWithAmount)
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                            .executes(CoreCompaionCommands::actionCollectItemsWithAmountAndRadius)))))
                .then(debugOnly(class_2170.method_9247("eat")
                    .executes(CoreCompaionCommands::actionEatDefault)
                    .then(class_2170.method_9244("item_id", StringArgumentType.word())
                        .executes(CoreCompaionCommands::actionEatItem))))
                .then(debugOnly(class_2170.method_9247("give_item")
                    .then(class_2170.method_9244("item_id", StringArgumentType.word())
                        .executes(CoreCompaionCommands::actionGiveItemDefault)
                        .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 64))
                            .executes(CoreCompaionCommands::actionGiveItemWithAmount)))))
                .then(debugOnly(class_2170.method_9247("drop_item")
                    .then(class_2170.method_9244("item_id", StringArgumentType.word())
                        .executes(CoreCompaionCommands::actionDropItemDefault)
                        .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 64))
                            .executes(CoreCompaionCommands::actionDropItemWithAmount)))))
                .then(class_2170.method_9247("stop")
                    .executes(CoreCompaionCommands::actionStop))
                .then(debugOnly(class_2170.method_9247("goto")
                    .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                        .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                            .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                .executes(CoreCompaionCommands::actionGoto))))))
                .then(class_2170.method_9247("go_home")
                    .executes(CoreCompaionCommands::actionGoHome))
                .then(class_2170.method_9247("go_farm")
                    .executes(CoreCompaionCommands::actionGoFarmDefault)
                    .then(class_2170.method_9244("name", StringArgumentType.word())
                        .executes(CoreCompaionCommands::actionGoFarmNamed)))
                .then(class_2170.method_9247("goto_memory")
                    .executes(CoreCompaionCommands::actionGotoMemoryDefault)
                    .then(class_2170.method_9244("name", StringArgumentType.word())
                        .executes(CoreCompaionCommands::actionGotoMemoryNamed)))
                .then(debugOnly(class_2170.method_9247("mine")
                    .then(class_2170.method_9244("block_id", StringArgumentType.word())
                        .executes(CoreCompaionCommands::actionMineDefault)
                        .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 8))
                            .executes(CoreCompaionCommands::actionMineWithAmount)
                            .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 48))
                                .executes(CoreCompaionCommands::actionMineWithAmountAndRadius))))))
                .then(debugOnly(class_2170.method_9247("defend")
                    .executes(CoreCompaionCommands::actionDefendDefault)
                    .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                        .executes(CoreCompaionCommands::actionDefendWithRadius))))
                .then(debugOnly(class_2170.method_9247("attack_hostiles")
                    .executes(CoreCompaionCommands::actionAttackHostilesDefault)
                    .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 6))
                        .executes(CoreCompaionCommands::actionAttackHostilesWithAmount)
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                            .executes(CoreCompaionCommands::actionAttackHostilesWithAmountAndRadius)))))
                .then(debugOnly(class_2170.method_9247("harvest")
                    .executes(CoreCompaionCommands::actionHarvestDefault)
                    .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 32))
                        .executes(CoreCompaionCommands::actionHarvestWithAmount)
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                            .executes(CoreCompaionCommands::actionHarvestWithAmountAndRadius)))))
                .then(debugOnly(class_2170.method_9247("replant")
                    .executes(CoreCompaionCommands::actionReplantDefault)
                    .then(class_2170.method_9244("amount", IntegerArgumentType.integer(1, 32))
                        .executes(CoreCompaionCommands::actionReplantWithAmount)
                        .then(class_2170.method_9244("radius", IntegerArgumentType.integer(1, 32))
                            .executes(CoreCompaionCommands::actionReplantWithAmountAndRadius)))))
                .then(debugOnly(class_2170.method_9247("place")
                    .then(class_2170.method_9244("block_id", StringArgumentType.word())
                        .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                            .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                    .executes(CoreCompaionCommands::actionPlace)))))))
                .then(debugOnly(class_2170.method_9247("preview_template")
                    .then(class_2170.method_9244("template", StringArgumentType.word())
                        .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                            .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                    .executes(CoreCompaionCommands::actionPreviewTemplateDefault)
                                    .then(class_2170.method_9244("direction", StringArgumentType.word())
                                        .executes(CoreCompaionCommands::actionPreviewTemplateWithDirection))))))))
                .then(debugOnly(class_2170.method_9247("build_line")
                    .then(class_2170.method_9244("block_id", StringArgumentType.word())
                        .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                            .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                    .then(class_2170.method_9244("direction", StringArgumentType.word())
                                        .then(class_2170.method_9244("length", IntegerArgumentType.integer(1, 16))
                                            .executes(CoreCompaionCommands::actionBuildLine)))))))))
                .then(debugOnly(class_2170.method_9247("structures")
                    .executes(CoreCompaionCommands::actionStructures)))
                .then(debugOnly(class_2170.method_9247("build_template")
                    .then(class_2170.method_9244("template", StringArgumentType.word())
                        .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                            .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                    .executes(CoreCompaionCommands::actionBuildTemplateDefault)
                                    .then(class_2170.method_9244("direction", StringArgumentType.word())
                                        .executes(CoreCompaionCommands::actionBuildTemplateWithDirection)))))))))
            .then(class_2170.method_9247("reload")
                .requires(source -> source.method_9259(2))
                .executes(CoreCompaionCommands::reload)
                .then(class_2170.method_9247("packs")
                    .executes(CoreCompaionCommands::reloadPacks))
                .then(class_2170.method_9247("templates")
                    .executes(CoreCompaionCommands::reloadTemplates)))));
    }

    /**
     * Gates a node on both a player source and one of the two debug flags. Brigadier keeps one
     * requirement per builder, so this call replaces any requirement already set on the passed
     * builder, and a node that fails it is hidden from suggestions and cannot be run. The
     * predicate reads the config each time it is checked, so after a config reload later checks
     * follow the new flag values.
     */
    private static LiteralArgumentBuilder<class_2168> debugOnly(LiteralArgumentBuilder<class_2168> command) {
        return command.requires(source -> isPlayerSource(source) && debugCommandsEnabled(source));
    }

    /**
     * A source counts as a player when method_44023 yields a non-null player; sources with no
     * player behind them, such as the server console, fail the check and never see the nodes it
     * guards.
     */
    private static boolean isPlayerSource(class_2168 source) {
        return source.method_44023() != null;
    }

    /**
     * Either toggle, prompt dumps or path debugging, unlocks every node wrapped by debugOnly;
     * there is no separate switch per debug command.
     */
    private static boolean debugCommandsEnabled(class_2168 source) {
        return CoreCompaionMod.config().promptDebugDumpsEnabled()
            || CoreCompaionMod.config().baritonePathDebugEnabled();
    }

    /**
     * Builds a fresh subtree under the given literal. register calls it twice, for "handhold
     * debug" and "debug handhold", because one builder becomes one node, so both paths need their
     * own copy while sharing the same handlers. The bare literal prints a snapshot, watch and
     * record start a timed session that defaults to 10 seconds or takes 1..60, and stop ends
     * whichever session is running.
     */
    private static LiteralArgumentBuilder<class_2168> handholdDebugCommand(String literal) {
        return class_2170.method_9247(literal)
            .executes(CoreCompaionCommands::handholdDebug)
            .then(class_2170.method_9247("watch")
                .executes(CoreCompaionCommands::handholdDebugWatchDefault)
                .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 60))
                    .executes(CoreCompaionCommands::handholdDebugWatchSeconds)))
            .then(class_2170.method_9247("record")
                .executes(CoreCompaionCommands::handholdDebugRecordDefault)
                .then(class_2170.method_9244("seconds", IntegerArgumentType.integer(1, 60))
                    .executes(CoreCompaionCommands::handholdDebugRecordSeconds)))
            .then(class_2170.method_9247("stop")
                .executes(CoreCompaionCommands::handholdDebugStop));
    }

    /**
     * Maps several literals onto three memory kinds: base and home store a base, farm stores a
     * farm, and coordinate, coords, waypoint and place all store a coordinate. Only home carries a
     * default name ("home"); the others pass an empty body, leaving the name to the memory layer.
     * plan has no bare form and requires free text.
     */
    private static LiteralArgumentBuilder<class_2168> rememberCommandTree() {
        return class_2170.method_9247("remember")
            .requires(CoreCompaionCommands::isPlayerSource)
            .then(rememberLocationCommand("base", "base", ""))
            .then(rememberLocationCommand("home", "base", "home"))
            .then(rememberLocationCommand("farm", "farm", ""))
            .then(rememberLocationCommand("coordinate", "coordinate", ""))
            .then(rememberLocationCommand("coords", "coordinate", ""))
            .then(rememberLocationCommand("waypoint", "coordinate", ""))
            .then(rememberLocationCommand("place", "coordinate", ""))
            .then(class_2170.method_9247("plan")
                .then(class_2170.method_9244("text", StringArgumentType.greedyString())
                    .executes(context -> rememberCommand(
                        context,
                        "plan",
                        StringArgumentType.getString(context, "text")
                    ))));
    }

    /**
     * Each location literal gets two forms: a bare one that uses defaultName, and one with a
     * greedy name, so a multi-word name such as "north mine" is kept whole. This differs from
     * action remember_location, whose name is a single word.
     */
    private static LiteralArgumentBuilder<class_2168> rememberLocationCommand(String literal, String kind, String defaultName) {
        return class_2170.method_9247(literal)
            .executes(context -> rememberCommand(context, kind, defaultName))
            .then(class_2170.method_9244("name", StringArgumentType.greedyString())
                .executes(context -> rememberCommand(context, kind, StringArgumentType.getString(context, "name"))));
    }

    /**
     * Joins kind and body into one memory command, passes it with the player to
     * CompanionPersistentMemory.rememberIntentional, and reports the outcome. Example:
     * "/corecompaion remember home" gives kind "base" and body "home", so the command is "base
     * home"; "/corecompaion remember farm" gives just "farm" because the empty body is skipped;
     * "remember coords mine entrance" gives "coordinate mine entrance".
     */
    private static int rememberCommand(CommandContext<class_2168> context, String kind, String body) {
        String command = kind;
        // A null or blank body adds nothing, so no trailing space reaches the memory parser; only
        // the body is trimmed.
        if (body != null && !body.isBlank()) {
            command = command + " " + body.trim();
        }

        CompanionPersistentMemory.MemoryCommandResult result = CompanionPersistentMemory.rememberIntentional(
            context.getSource().method_44023(),
            command
        );
        // Saving runs before the success check, so whatever the attempt marked dirty is written
        // even when the command then reports failure.
        CompanionPersistentMemory.saveIfDirty();
        // A failed result goes to the error channel with the memory layer's message and a trailing
        // period, and the command returns 0.
        if (!result.success()) {
            context.getSource().method_9213(class_2561.method_43470("Could not remember: " + result.message() + "."));
            return 0;
        }

        // The false argument, used in every feedback call in this class, keeps the reply to the
        // invoking source instead of also sending it to other operators.
        context.getSource().method_9226(
            () -> class_2561.method_43470("Memory: " + result.message() + "."),
            false
        );
        return 1;
    }

    /**
     * Free-form talk entry point. Its node has no player requirement, so it rejects an empty
     * message first and then a missing player before anything is sent on.
     */
    private static int ask(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        // greedyString takes the rest of the line; trimming means a message of only spaces counts
        // as empty and gets the usage hint.
        String message = StringArgumentType.getString(context, "message").trim();
        if (message.isEmpty()) {
            source.method_9213(class_2561.method_43470("Say something after /corecompaion ask."));
            return 0;
        }

        if (source.method_44023() == null) {
            source.method_9213(class_2561.method_43470("Only a player can talk to a companion."));
            return 0;
        }

        // The lost-companion teleport handler sees the message first; when it reports that it
        // consumed it, the responder is skipped and the command still returns 1.
        if (CompanionLostTeleportService.handleChat(source.method_44023(), message)) {
            return 1;
        }

        // Otherwise the message goes to CoreCompaionResponder with the player. Nothing is returned
        // from that call here, so the command reports success as soon as the request has been
        // handed off.
        CoreCompaionResponder.ask(source.method_44023(), message, true);
        return 1;
    }

    /**
     * Only player sources reach this node. Any exception while spawning is logged with its stack
     * trace and its message is shown to the player, returning 0. On success the reply uses the
     * configured companion name, not the spawned entity's display name.
     */
    private static int spawn(CommandContext<class_2168> context) {
        try {
            CompanionManager.spawnFor(context.getSource().method_44023());
            context.getSource().method_9226(() -> class_2561.method_43470("Spawned " + CoreCompaionMod.config().companionName() + "."), false);
            return 1;
        } catch (Exception error) {
            CoreCompaionMod.LOGGER.error("Could not spawn companion.", error);
            context.getSource().method_9213(class_2561.method_43470("Could not spawn companion: " + error.getMessage()));
            return 0;
        }
    }

    private static int remove(CommandContext<class_2168> context) {
        try {
            // removeFor reports whether anything was removed. Both outcomes count as a successful
            // command (1) and differ only in the message; only an exception returns 0.
            boolean removed = CompanionManager.removeFor(context.getSource().method_44023());
            String message = removed ? "Removed companion." : "No active companion found.";
            context.getSource().method_9226(() -> class_2561.method_43470(message), false);
            return 1;
        } catch (Exception error) {
            CoreCompaionMod.LOGGER.error("Could not remove companion.", error);
            context.getSource().method_9213(class_2561.method_43470("Could not remove companion: " + error.getMessage()));
            return 0;
        }
    }

    /**
     * recall and where have no player requirement in the tree, so a non-player source passes a
     * null player through and the service's Result decides the reply.
     */
    private static int recall(CommandContext<class_2168> context) {
        var result = CompanionActionService.recall(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    private static int where(CommandContext<class_2168> context) {
        var result = CompanionActionService.where(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    /**
     * Prints a fixed help card. The name prefers the display name of the player's live companion
     * and falls back to the configured name when there is no player or no companion.
     */
    private static int help(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        String name = CoreCompaionMod.config().companionName();
        if (player != null) {
            name = CompanionManager.getFor(player)
                .map(companion -> companion.method_5476().getString())
                .orElse(name);
        }

        // Plan names come from GoalType in declaration order, joined with ", ", so adding a
        // GoalType updates this list and the plan count at the end without any change to the text.
        String plans = Arrays.stream(GoalType.values())
            .map(GoalType::displayName)
            .collect(Collectors.joining(", "));

        // Apart from the name, the plan list and the two counts, the card is literal text. The
        // action count is CompanionActionRegistry.entries().size() at call time, so it follows the
        // registry's current contents.
        String text = "=== CoreCompanion ===\n"
            + "Talk to " + name + " in chat with plain language \u2014 she understands natural requests.\n\n"
            + "Multi-step plans you can ask for:\n"
            + "  " + plans + "\n"
            + "Examples: \"get me 8 logs\", \"bring food\", \"make 16 torches\", \"build a shelter\".\n\n"
            + "Guide & follow:\n"
            + "  \"take me to base\" / \"lead me to the farm\"  (needs a saved spot)\n"
            + "  \"follow me\", \"stay here\", \"go home\"\n\n"
            + "Handy commands:\n"
            + "  /corecompaion spawn | recall | where\n"
            + "  /corecompaion action follow | stay | go_home | go_farm [name] | stop | status\n"
            + "  /corecompaion remember base|farm|coords [name]   (save where you stand)\n"
            + "  /corecompaion action locations                   (list saved spots)\n\n"
            + "She knows " + CompanionActionRegistry.entries().size()
            + " world actions and " + GoalType.values().length + " plans.";

        // Sent as one message; the embedded newlines split it into lines in chat.
        context.getSource().method_9226(() -> class_2561.method_43470(text), false);
        return 1;
    }

    private static int setupFemale(CommandContext<class_2168> context) {
        return setupCharacter(context, CoreCompaionConfig.CharacterPreset.FEMALE);
    }

    private static int setupMale(CommandContext<class_2168> context) {
        return setupCharacter(context, CoreCompaionConfig.CharacterPreset.MALE);
    }

    /**
     * Returns 1 only when the setup service reports the preset was applied. This method sends no
     * message itself, so any feedback on either outcome comes from CompanionCharacterSetupService.
     */
    private static int setupCharacter(CommandContext<class_2168> context, CoreCompaionConfig.CharacterPreset preset) {
        return CompanionCharacterSetupService.applyPreset(context.getSource().method_44023(), preset) ? 1 : 0;
    }

    /**
     * Same contract as setupCharacter: the service's boolean becomes 1 or 0 and this handler adds
     * no message of its own.
     */
    private static int startBonded(CommandContext<class_2168> context) {
        return CompanionCharacterSetupService.applyStartMode(
            context.getSource().method_44023(),
            CompanionStartMode.Mode.BONDED
        ) ? 1 : 0;
    }

    /**
     * Identical to startBonded except for the VILLAGE mode.
     */
    private static int startVillage(CommandContext<class_2168> context) {
        return CompanionCharacterSetupService.applyStartMode(
            context.getSource().method_44023(),
            CompanionStartMode.Mode.VILLAGE
        ) ? 1 : 0;
    }

    /**
     * The null check short-circuits before accept is called; a false result from accept returns 0
     * without a message from this handler.
     */
    private static int requestYes(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        return player != null && CompanionInitiatedRequestService.accept(player) ? 1 : 0;
    }

    /**
     * Mirrors requestYes, calling decline instead of accept.
     */
    private static int requestNo(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        return player != null && CompanionInitiatedRequestService.decline(player) ? 1 : 0;
    }

    /**
     * Toggles shoulder carry: when the companion is already carried it stops, passing true,
     * otherwise it asks to start. Either call's boolean becomes the result, and neither branch
     * sends a message from here.
     */
    private static int carry(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
            .map(companion -> {
                boolean success;
                if (companion.isShoulderCarried()) {
                    success = companion.stopShoulderCarry(context.getSource().method_44023(), true);
                } else {
                    success = companion.requestShoulderCarry(context.getSource().method_44023());
                }
                return success ? 1 : 0;
            })
            .orElseGet(() -> {
                context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * Unlike carry, this only ever stops. A false return from stopShoulderCarry is taken to mean
     * the companion was not carried and is reported that way.
     */
    private static int dismount(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
            .map(companion -> {
                if (!companion.stopShoulderCarry(context.getSource().method_44023(), true)) {
                    context.getSource().method_9213(class_2561.method_43470(
                        companion.method_5476().getString() + " is not on your shoulders."
                    ));
                    return 0;
                }
                return 1;
            })
            .orElseGet(() -> {
                context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * While hand holding is disabled this status query still succeeds (1) with an explanatory
     * note, whereas starting reports the same condition as a failure (0).
     */
    private static int handholdStatus(CommandContext<class_2168> context) {
        if (CompanionEntity.isHandHoldingDisabledForNow()) {
            context.getSource().method_9226(() -> class_2561.method_43470(
                "Hand holding is disabled for now while it gets reworked."
            ), false);
            return 1;
        }
        return CompanionManager.getFor(context.getSource().method_44023())
            .map(companion -> {
                // The phase is the enum name lowercased with Locale.ROOT, so the text does not
                // depend on the server's locale. The mode goes through handholdModeName; for
                // example a contact mode equal to CONTACT_MODE_DRAG shows as "mode drag".
                String state = companion.isHoldingHands()
                    ? "holding hands, phase " + companion.getHandholdPhase().name().toLowerCase(Locale.ROOT)
                        + ", mode " + handholdModeName(companion.getHandholdContactMode())
                    : "not holding hands";
                context.getSource().method_9226(() -> class_2561.method_43470(companion.method_5476().getString() + " is " + state + "."), false);
                return 1;
            })
            .orElseGet(() -> {
                context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * The bare start and start right both pass preferLeftHand false, so they behave the same; only
     * start left asks for the left hand.
     */
    private static int handholdStartAuto(CommandContext<class_2168> context) {
        return handholdStart(context, false);
    }

    private static int handholdStartLeft(CommandContext<class_2168> context) {
        return handholdStart(context, true);
    }

    private static int handholdStartRight(CommandContext<class_2168> context) {
        return handholdStart(context, false);
    }

    /**
     * Looks up the companion and delegates. The disabled check sits in startHandhold, so it runs
     * only after a companion has been found, and a missing companion is reported first.
     */
    private static int handholdStart(CommandContext<class_2168> context, boolean preferLeftHand) {
        return CompanionManager.getFor(context.getSource().method_44023())
            .map(companion -> startHandhold(context, companion, preferLeftHand))
            .orElseGet(() -> {
                context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    private static int startHandhold(
        CommandContext<class_2168> context,
        CompanionEntity companion,
        boolean preferLeftHand
    ) {
        // Checked before any contact attempt, so the entity is not touched while the feature is
        // disabled.
        if (CompanionEntity.isHandHoldingDisabledForNow()) {
            context.getSource().method_9213(class_2561.method_43470(
                "Hand holding is disabled for now while it gets reworked."
            ));
            return 0;
        }
        // startPhysicalHandHolding decides whether contact is possible; a false return is
        // explained to the player as needing to stand close on safe ground.
        if (!companion.startPhysicalHandHolding(context.getSource().method_44023(), preferLeftHand)) {
            context.getSource().method_9213(class_2561.method_43470(
                "Could not start hand holding. Stand close to " + companion.method_5476().getString() + " on safe ground."
            ));
            return 0;
        }
        return 1;
    }

    /**
     * Releases with HoldBreakReason.USER; a false return means no hand was being held and is
     * reported as an error with 0.
     */
    private static int handholdStop(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
            .map(companion -> {
                if (!companion.releaseHandHolding(context.getSource().method_44023(), HoldBreakReason.USER, true)) {
                    context.getSource().method_9213(class_2561.method_43470(companion.method_5476().getString() + " is not holding your hand."));
                    return 0;
                }
                context.getSource().method_9226(() -> class_2561.method_43470("Released " + companion.method_5476().getString() + "'s hand."), false);
                return 1;
            })
            .orElseGet(() -> {
                context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * The status text comes entirely from the entity's playerLeadStatus for this player; this
     * method only wraps it in a message.
     */
    private static int playerLeadStatus(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
            .map(companion -> {
                context.getSource().method_9226(
                    () -> class_2561.method_43470(companion.playerLeadStatus(context.getSource().method_44023())),
                    false
                );
                return 1;
            })
            .orElseGet(() -> {
                context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * requestPlayerLead's boolean becomes the result; no message is sent from here on either
     * outcome.
     */
    private static int playerLeadAttach(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
            .map(companion -> companion.requestPlayerLead(context.getSource().method_44023()) ? 1 : 0)
            .orElseGet(() -> {
                context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    private static int playerLeadRelease(CommandContext<class_2168> context) {
        return CompanionManager.getFor(context.getSource().method_44023())
            .map(companion -> {
                class_3222 player = context.getSource().method_44023();
                // Read before releasing because the release can end the attachment; checked
                // afterwards it could no longer tell whether this player was actually on the lead.
                boolean wasLeashed = companion.isPlayerLeadAttachedTo(player);
                if (!companion.releasePlayerLead(player, true)) {
                    context.getSource().method_9213(class_2561.method_43470(
                        companion.method_5476().getString() + " does not have a lead on you."
                    ));
                    return 0;
                }
                // Only a release that ended an attachment to this player counts as a REMOVAL
                // escape attempt; a successful release without one records nothing.
                if (wasLeashed && player != null) {
                    companion.recordEscapeAttempt(EscapeAttemptTracker.Kind.REMOVAL, player);
                }
                return 1;
            })
            .orElseGet(() -> {
                context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * Checks run in this order: parse the word, then the cat features toggle, then the companion
     * lookup. An unknown word is therefore reported even while the feature is off.
     */
    private static int expression(CommandContext<class_2168> context) {
        String rawExpression = StringArgumentType.getString(context, "state");
        // parse returns an Optional; an unrecognised word becomes null and gets the usage hint
        // listing the accepted words.
        CompanionExpression expression = CompanionExpression.parse(rawExpression).orElse(null);
        if (expression == null) {
            context.getSource().method_9213(class_2561.method_43470("Use neutral, happy, sad, or alert."));
            return 0;
        }

        if (!CoreCompaionMod.config().catFeaturesEnabled()) {
            context.getSource().method_9213(class_2561.method_43470(
                "Cat ears and tail are disabled. Turn on Cat Ears & Tail in Dev Options first."
            ));
            return 0;
        }

        return CompanionManager.getFor(context.getSource().method_44023())
            .map(companion -> {
                // Applies the parsed expression and echoes its serializedName rather than the raw
                // input, so the reply shows the canonical spelling.
                companion.setCatExpression(expression);
                context.getSource().method_9226(
                    () -> class_2561.method_43470("Set " + companion.method_5476().getString() + "'s ears and tail to " + expression.serializedName() + "."),
                    false
                );
                return 1;
            })
            .orElseGet(() -> {
                context.getSource().method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * Reports the dump directory as an absolute path so it can be found outside the game; this
     * command writes nothing itself.
     */
    private static int debugPrompts(CommandContext<class_2168> context) {
        String path = PromptDebugDumper.debugDirectory().toAbsolutePath().toString();
        context.getSource().method_9226(
            () -> class_2561.method_43470("CoreCompanion prompt dumps are written to: " + path),
            false
        );
        context.getSource().method_9226(
            () -> class_2561.method_43470("Check latest_prompt.txt and latest_ollama_request.json for the most recent model call."),
            false
        );
        return 1;
    }

    /**
     * Prints the list of debug subcommands and then runs the handhold snapshot, returning its
     * result, so without a companion the list is shown and the command still ends with 0.
     */
    private static int debugStatus(CommandContext<class_2168> context) {
        context.getSource().method_9226(
            () -> class_2561.method_43470("Debug commands: /corecompaion debug prompts, /corecompaion debug baritone, /corecompaion debug baritone failures, /corecompaion debug baritone test goto|mine|build, /corecompaion debug handhold"),
            false
        );
        return handholdDebug(context);
    }

    /**
     * Prints the path backend's debug lines, one message per line under a header, or when there
     * are none a single note naming the backend.
     */
    private static int baritoneDebug(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        return CompanionManager.getFor(source.method_44023())
            .map(companion -> {
                // The backend is fetched through the companion's action controller on each call,
                // so the output reflects whichever backend that controller currently holds.
                List<String> lines = companion.getActionController().pathBackend().debugLines(companion);
                if (lines.isEmpty()) {
                    source.method_9226(
                        () -> class_2561.method_43470("No active Baritone debug state. Backend: " + companion.getActionController().pathBackend().name() + "."),
                        false
                    );
                } else {
                    source.method_9226(
                        () -> class_2561.method_43470("Baritone actor debug:"),
                        false
                    );
                    for (String line : lines) {
                        source.method_9226(() -> class_2561.method_43470(line), false);
                    }
                }
                return 1;
            }).orElseGet(() -> {
                source.method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * Same shape as baritoneDebug but over the backend's recent failures; an empty list is still a
     * success with its own message.
     */
    private static int baritoneFailures(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        return CompanionManager.getFor(source.method_44023())
            .map(companion -> {
                List<String> failures = companion.getActionController().pathBackend().recentFailures(companion);
                if (failures.isEmpty()) {
                    source.method_9226(
                        () -> class_2561.method_43470("No recent Baritone actor failures recorded."),
                        false
                    );
                } else {
                    source.method_9226(
                        () -> class_2561.method_43470("Recent Baritone actor failures:"),
                        false
                    );
                    for (String failure : failures) {
                        source.method_9226(() -> class_2561.method_43470(failure), false);
                    }
                }
                return 1;
            }).orElseGet(() -> {
                source.method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * Path test: offsets the player's block position six blocks in the direction from method_5735
     * and sends it through gotoTarget, the same call action goto uses, so both paths can be
     * compared.
     */
    private static int baritoneTestGoto(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        class_2350 facing = player.method_5735();
        class_2338 target = player.method_24515().method_10079(facing, 6);
        CompanionActionService.Result result = CompanionActionService.gotoTarget(player, target);
        return sendActionResult(context, result);
    }

    private static int baritoneTestMine(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        // Traces 6.0 blocks along the player's view; only a block hit within that reach can drive
        // the test.
        class_239 hit = player.method_5745(6.0D, 0.0F, false);
        // Both the pattern match and the hit type must pass; a miss yields the "look at a block"
        // hint, and the pattern also binds blockHit for the lookup that follows.
        if (!(hit instanceof class_3965 blockHit) || hit.method_17783() != class_239.class_240.field_1332) {
            context.getSource().method_9213(class_2561.method_43470("Look at a nearby block to run the mine parity test."));
            return 0;
        }

        // The block state is read from the player's own world at the hit position.
        class_2680 state = player.method_51469().method_8320(blockHit.method_17777());
        // A hit whose state is air is rejected with its own message so nothing is mined at an
        // empty position.
        if (state.method_26215()) {
            context.getSource().method_9213(class_2561.method_43470("Look at a non-air block to run the mine parity test."));
            return 0;
        }

        // The block's registry id feeds the same string command as action mine with amount 1 and
        // radius 8, for example "mine minecraft:stone 1 8". This id reaches execute directly, not
        // through a Brigadier word argument.
        String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
        CompanionActionService.Result result = CompanionActionService.execute(player, "mine " + blockId + " 1 8");
        return sendActionResult(context, result);
    }

    /**
     * Build test: starts two blocks ahead of the player in the faced direction and asks for a
     * three-block dirt line running the same way.
     */
    private static int baritoneTestBuild(CommandContext<class_2168> context) {
        class_3222 player = context.getSource().method_44023();
        class_2350 facing = player.method_5735();
        class_2338 start = player.method_24515().method_10079(facing, 2);
        // Example: with the start at (12, 64, -5) and the facing named "east", the command is
        // "build_line minecraft:dirt 12 64 -5 east 3", matching what action build_line would
        // produce for those arguments.
        String command = "build_line minecraft:dirt "
            + start.method_10263() + " "
            + start.method_10264() + " "
            + start.method_10260() + " "
            + facing.method_15434() + " 3";
        CompanionActionService.Result result = CompanionActionService.execute(player, command);
        return sendActionResult(context, result);
    }

    /**
     * Prints a three-line snapshot of the companion's handhold state. Target and anchor are
     * computed for the invoking player, and ownerRenderOverrideExpected simply mirrors whether the
     * hold is active.
     */
    private static int handholdDebug(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        return CompanionManager.getFor(source.method_44023())
            .map(companion -> {
                HandholdRuntimeState handhold = companion.getHandholdRuntimeState();
                String mode = handholdModeName(handhold.contactMode());
                class_243 target = companion.getHandHoldingTarget(source.method_44023());
                class_243 anchor = companion.getHandHoldingCoarseAnchor(source.method_44023());
                boolean ownerRenderOverrideExpected = handhold.active();
                // Locale.ROOT keeps formatting independent of the server's locale, so decimal
                // points stay dots and the values read the same in any log.
                source.method_9226(() -> class_2561.method_43470(String.format(
                    Locale.ROOT,
                    "%s handhold: active=%s phase=%s mode=%s leftHand=%s sprint=%s recovering=%s",
                    companion.method_5476().getString(),
                    handhold.active(),
                    handhold.phase().name().toLowerCase(Locale.ROOT),
                    mode,
                    handhold.leftHanded(),
                    handhold.sprinting(),
                    handhold.recovering()
                )), false);
                // Tension and error values use three decimals and positions two. The target's
                // components are printed in the order field_1352, field_1351, field_1350, lined up
                // with the companion's method_23317, method_23318 and method_23321.
                source.method_9226(() -> class_2561.method_43470(String.format(
                    Locale.ROOT,
                    "handhold metrics: error=%.3f smoothTension=%.3f stride=%.3f target=(%.2f %.2f %.2f) pos=(%.2f %.2f %.2f)",
                    handhold.contactError(),
                    handhold.smoothedTension(),
                    handhold.strideSpeed(),
                    target.field_1352,
                    target.field_1351,
                    target.field_1350,
                    companion.method_23317(),
                    companion.method_23318(),
                    companion.method_23321()
                )), false);
                // The third line pairs the coarse anchor with the render override flag so both can
                // be compared against the target line above.
                source.method_9226(() -> class_2561.method_43470(String.format(
                    Locale.ROOT,
                    "handhold anchor=(%.2f %.2f %.2f); owner render override expected=%s",
                    anchor.field_1352,
                    anchor.field_1351,
                    anchor.field_1350,
                    ownerRenderOverrideExpected
                )), false);
                return 1;
            }).orElseGet(() -> {
                source.method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * Default session length is 10 seconds; the explicit form is already bounded to 1..60 by the
     * tree.
     */
    private static int handholdDebugWatchDefault(CommandContext<class_2168> context) {
        return startHandholdDebug(context, CompanionDebugService.HandholdDebugMode.WATCH, 10);
    }

    private static int handholdDebugWatchSeconds(CommandContext<class_2168> context) {
        return startHandholdDebug(
            context,
            CompanionDebugService.HandholdDebugMode.WATCH,
            IntegerArgumentType.getInteger(context, "seconds")
        );
    }

    /**
     * Same default of 10 seconds as watch, but in RECORD mode.
     */
    private static int handholdDebugRecordDefault(CommandContext<class_2168> context) {
        return startHandholdDebug(context, CompanionDebugService.HandholdDebugMode.RECORD, 10);
    }

    private static int handholdDebugRecordSeconds(CommandContext<class_2168> context) {
        return startHandholdDebug(
            context,
            CompanionDebugService.HandholdDebugMode.RECORD,
            IntegerArgumentType.getInteger(context, "seconds")
        );
    }

    /**
     * Starts a session through CompanionDebugService for this player and companion. The service
     * owns the timing and any output, so this method only reports a missing companion.
     */
    private static int startHandholdDebug(
        CommandContext<class_2168> context,
        CompanionDebugService.HandholdDebugMode mode,
        int seconds
    ) {
        class_2168 source = context.getSource();
        return CompanionManager.getFor(source.method_44023())
            .map(companion -> {
                CompanionDebugService.startHandhold(source.method_44023(), companion, mode, seconds);
                return 1;
            })
            .orElseGet(() -> {
                source.method_9213(class_2561.method_43470("No active companion found. Use /corecompaion spawn first."));
                return 0;
            });
    }

    /**
     * stopHandhold returns whether a session was running for this player; when none was, the error
     * says so and 0 is returned.
     */
    private static int handholdDebugStop(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        if (CompanionDebugService.stopHandhold(source.method_44023())) {
            return 1;
        }

        source.method_9213(class_2561.method_43470("No handhold debug watch or record is running."));
        return 0;
    }

    /**
     * Switch cases must be compile-time constants, so the CONTACT_MODE_* fields used here must
     * stay constants. Any other value, including unknown ones, prints "contact".
     */
    private static String handholdModeName(int mode) {
        return switch (mode) {
            case CompanionEntity.CONTACT_MODE_DRAG -> "drag";
            case CompanionEntity.CONTACT_MODE_REACQUIRE -> "reacquire";
            default -> "contact";
        };
    }

    /**
     * Sends the whole catalog help text as one message.
     */
    private static int actionCommands(CommandContext<class_2168> context) {
        context.getSource().method_9226(() -> class_2561.method_43470(CompanionActionCatalog.playerHelp()), false);
        return 1;
    }

    /**
     * status, queueStatus, clearQueue and enqueue are direct service calls, not strings passed to
     * execute.
     */
    private static int actionStatus(CommandContext<class_2168> context) {
        var result = CompanionActionService.status(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    private static int actionQueueStatus(CommandContext<class_2168> context) {
        var result = CompanionActionService.queueStatus(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    private static int actionQueueClear(CommandContext<class_2168> context) {
        var result = CompanionActionService.clearQueue(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    /**
     * The rest of the line is forwarded unparsed, so "/corecompaion action queue follow 6"
     * enqueues "follow 6". Brigadier prefers a matching literal over an argument, so a command
     * starting with the word status or clear is taken as that literal and cannot be queued this
     * way.
     */
    private static int actionQueueCommand(CommandContext<class_2168> context) {
        var result = CompanionActionService.enqueue(
            context.getSource().method_44023(),
            StringArgumentType.getString(context, "command")
        );
        return sendActionResult(context, result);
    }

    private static int actionInventoryIntentStatus(CommandContext<class_2168> context) {
        return actionInventoryIntent(context, "status", "");
    }

    private static int actionInventoryIntentClear(CommandContext<class_2168> context) {
        return actionInventoryIntent(context, "clear", "");
    }

    private static int actionInventoryIntentProtect(CommandContext<class_2168> context) {
        return actionInventoryIntent(context, "protect", StringArgumentType.getString(context, "item_id"));
    }

    private static int actionInventoryIntentUnprotect(CommandContext<class_2168> context) {
        return actionInventoryIntent(context, "unprotect", StringArgumentType.getString(context, "item_id"));
    }

    private static int actionInventoryIntentThrowaway(CommandContext<class_2168> context) {
        return actionInventoryIntent(context, "throwaway", StringArgumentType.getString(context, "item_id"));
    }

    /**
     * Builds "inventory_intent <mode>" and appends the item only when it is not blank. Example:
     * protect torch gives "inventory_intent protect torch", while status gives "inventory_intent
     * status" with no trailing space.
     */
    private static int actionInventoryIntent(CommandContext<class_2168> context, String mode, String itemId) {
        String command = "inventory_intent " + mode;
        if (itemId != null && !itemId.isBlank()) {
            command += " " + itemId;
        }
        var result = CompanionActionService.execute(context.getSource().method_44023(), command);
        return sendActionResult(context, result);
    }

    private static int actionCombatModeStatus(CommandContext<class_2168> context) {
        return actionCombatMode(context, "status");
    }

    private static int actionCombatModePassive(CommandContext<class_2168> context) {
        return actionCombatMode(context, "passive");
    }

    private static int actionCombatModeDefend(CommandContext<class_2168> context) {
        return actionCombatMode(context, "defend");
    }

    private static int actionCombatModeAssist(CommandContext<class_2168> context) {
        return actionCombatMode(context, "assist");
    }

    /**
     * Each combat literal passes its own word, so "/corecompaion action combat_mode defend" runs
     * "combat_mode defend" and the bare node runs "combat_mode status".
     */
    private static int actionCombatMode(CommandContext<class_2168> context, String mode) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "combat_mode " + mode
        );
        return sendActionResult(context, result);
    }

    private static int actionCareModeStatus(CommandContext<class_2168> context) {
        return actionCareMode(context, "status");
    }

    private static int actionCareModePassive(CommandContext<class_2168> context) {
        return actionCareMode(context, "passive");
    }

    private static int actionCareModeBalanced(CommandContext<class_2168> context) {
        return actionCareMode(context, "balanced");
    }

    private static int actionCareModeGuard(CommandContext<class_2168> context) {
        return actionCareMode(context, "guard");
    }

    private static int actionCareModeRetreat(CommandContext<class_2168> context) {
        return actionCareMode(context, "retreat");
    }

    private static int actionCareModeFull(CommandContext<class_2168> context) {
        return actionCareMode(context, "full");
    }

    /**
     * Same pattern as combat_mode; the bare node asks for status, e.g. "care_mode status", and
     * guard gives "care_mode guard".
     */
    private static int actionCareMode(CommandContext<class_2168> context, String mode) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "care_mode " + mode
        );
        return sendActionResult(context, result);
    }

    private static int actionLocationsAll(CommandContext<class_2168> context) {
        return actionLocations(context, "all");
    }

    private static int actionLocationsBase(CommandContext<class_2168> context) {
        return actionLocations(context, "base");
    }

    private static int actionLocationsFarm(CommandContext<class_2168> context) {
        return actionLocations(context, "farm");
    }

    private static int actionLocationsCoordinate(CommandContext<class_2168> context) {
        return actionLocations(context, "coordinate");
    }

    /**
     * The bare locations node passes "all", so it runs "locations all"; the literals narrow it to
     * one kind.
     */
    private static int actionLocations(CommandContext<class_2168> context, String kind) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "locations " + kind
        );
        return sendActionResult(context, result);
    }

    /**
     * Takes no arguments; the service decides where to search.
     */
    private static int actionLocateVillage(CommandContext<class_2168> context) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "locate_village"
        );
        return sendActionResult(context, result);
    }

    private static int actionRememberBaseDefault(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "base", "base");
    }

    private static int actionRememberBaseNamed(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "base", StringArgumentType.getString(context, "name"));
    }

    private static int actionRememberFarmDefault(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "farm", "farm");
    }

    private static int actionRememberFarmNamed(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "farm", StringArgumentType.getString(context, "name"));
    }

    private static int actionRememberCoordinateDefault(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "coordinate", "coordinate");
    }

    private static int actionRememberCoordinateNamed(CommandContext<class_2168> context) {
        return actionRememberLocation(context, "coordinate", StringArgumentType.getString(context, "name"));
    }

    /**
     * Unlike the remember tree, the bare forms here repeat the kind as the name, so
     * "remember_location base" runs "remember_location base base"; a named form runs e.g.
     * "remember_location farm wheat".
     */
    private static int actionRememberLocation(CommandContext<class_2168> context, String kind, String name) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "remember_location " + kind + " " + name
        );
        return sendActionResult(context, result);
    }

    /**
     * Direct service call reporting the backend, reachable only through debugOnly.
     */
    private static int actionBackend(CommandContext<class_2168> context) {
        var result = CompanionActionService.backendStatus(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    /**
     * stay takes no arguments.
     */
    private static int actionStay(CommandContext<class_2168> context) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "stay"
        );
        return sendActionResult(context, result);
    }

    /**
     * Default follow distance is 4 blocks; an explicit distance is limited to 1..24 by the tree,
     * so "follow 4" is sent for the bare form.
     */
    private static int actionFollowDefault(CommandContext<class_2168> context) {
        return actionFollow(context, 4);
    }

    private static int actionFollowWithDistance(CommandContext<class_2168> context) {
        return actionFollow(context, IntegerArgumentType.getInteger(context, "distance"));
    }

    private static int actionFollow(CommandContext<class_2168> context, int distance) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "follow " + distance
        );
        return sendActionResult(context, result);
    }

    /**
     * surface, sleep_routine and sort_inventory each send their bare word as the whole command.
     */
    private static int actionSurface(CommandContext<class_2168> context) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "surface"
        );
        return sendActionResult(context, result);
    }

    private static int actionSleepRoutine(CommandContext<class_2168> context) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "sleep_routine"
        );
        return sendActionResult(context, result);
    }

    private static int actionSortInventory(CommandContext<class_2168> context) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "sort_inventory"
        );
        return sendActionResult(context, result);
    }

    /**
     * The bare form deposits "all" within radius 8, sending "deposit_items all 8"; naming an item
     * keeps radius 8 unless one is given in 1..24.
     */
    private static int actionDepositItemsDefault(CommandContext<class_2168> context) {
        return actionDepositItems(context, "all", 8);
    }

    private static int actionDepositItemsNamed(CommandContext<class_2168> context) {
        return actionDepositItems(context, StringArgumentType.getString(context, "item_id"), 8);
    }

    private static int actionDepositItemsNamedRadius(CommandContext<class_2168> context) {
        return actionDepositItems(
            context,
            StringArgumentType.getString(context, "item_id"),
            IntegerArgumentType.getInteger(context, "radius")
        );
    }

    private static int actionDepositItems(CommandContext<class_2168> context, String itemId, int radius) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "deposit_items " + itemId + " " + radius
        );
        return sendActionResult(context, result);
    }

    /**
     * Defaults are radius 24 and 3 stops, sending "explore 24 3"; explicit values are bounded to
     * 4..64 and 1..12.
     */
    private static int actionExploreDefault(CommandContext<class_2168> context) {
        return actionExplore(context, 24, 3);
    }

    private static int actionExploreWithRadius(CommandContext<class_2168> context) {
        return actionExplore(context, IntegerArgumentType.getInteger(context, "radius"), 3);
    }

    private static int actionExploreWithRadiusAndStops(CommandContext<class_2168> context) {
        return actionExplore(
            context,
            IntegerArgumentType.getInteger(context, "radius"),
            IntegerArgumentType.getInteger(context, "stops")
        );
    }

    private static int actionExplore(CommandContext<class_2168> context, int radius, int stops) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "explore " + radius + " " + stops
        );
        return sendActionResult(context, result);
    }

    /**
     * Defaults are 16 items within radius 16, sending "collect_items 16 16"; explicit amount 1..64
     * and radius 1..32.
     */
    private static int actionCollectItemsDefault(CommandContext<class_2168> context) {
        return actionCollectItems(context, 16, 16);
    }

    private static int actionCollectItemsWithAmount(CommandContext<class_2168> context) {
        return actionCollectItems(context, IntegerArgumentType.getInteger(context, "amount"), 16);
    }

    private static int actionCollectItemsWithAmountAndRadius(CommandContext<class_2168> context) {
        return actionCollectItems(
            context,
            IntegerArgumentType.getInteger(context, "amount"),
            IntegerArgumentType.getInteger(context, "radius")
        );
    }

    private static int actionCollectItems(CommandContext<class_2168> context, int amount, int radius) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "collect_items " + amount + " " + radius
        );
        return sendActionResult(context, result);
    }

    /**
     * Without an item the bare word "eat" is sent.
     */
    private static int actionEatDefault(CommandContext<class_2168> context) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "eat"
        );
        return sendActionResult(context, result);
    }

    /**
     * Sends "eat <item_id>" with the id as typed.
     */
    private static int actionEatItem(CommandContext<class_2168> context) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "eat " + StringArgumentType.getString(context, "item_id")
        );
        return sendActionResult(context, result);
    }

    /**
     * Default amount is 1, sending for example "give_item bread 1".
     */
    private static int actionGiveItemDefault(CommandContext<class_2168> context) {
        return actionGiveItem(context, 1);
    }

    private static int actionGiveItemWithAmount(CommandContext<class_2168> context) {
        return actionGiveItem(context, IntegerArgumentType.getInteger(context, "amount"));
    }

    /**
     * The item id is read here rather than in the two entry points because both share the same
     * item_id argument node.
     */
    private static int actionGiveItem(CommandContext<class_2168> context, int amount) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "give_item " + StringArgumentType.getString(context, "item_id") + " " + amount
        );
        return sendActionResult(context, result);
    }

    /**
     * Default drop amount is 1, the same shape as give_item.
     */
    private static int actionDropItemDefault(CommandContext<class_2168> context) {
        return actionDropItem(context, 1);
    }

    private static int actionDropItemWithAmount(CommandContext<class_2168> context) {
        return actionDropItem(context, IntegerArgumentType.getInteger(context, "amount"));
    }

    private static int actionDropItem(CommandContext<class_2168> context, int amount) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "drop_item " + StringArgumentType.getString(context, "item_id") + " " + amount
        );
        return sendActionResult(context, result);
    }

    /**
     * Direct service call, not an execute string.
     */
    private static int actionStop(CommandContext<class_2168> context) {
        var result = CompanionActionService.stop(context.getSource().method_44023());
        return sendActionResult(context, result);
    }

    /**
     * Builds a block position from three unbounded integers and calls gotoTarget directly instead
     * of formatting a string.
     */
    private static int actionGoto(CommandContext<class_2168> context) {
        class_2338 target = new class_2338(
            IntegerArgumentType.getInteger(context, "x"),
            IntegerArgumentType.getInteger(context, "y"),
            IntegerArgumentType.getInteger(context, "z")
        );
        var result = CompanionActionService.gotoTarget(context.getSource().method_44023(), target);
        return sendActionResult(context, result);
    }

    /**
     * go_home and goto_memory without a name both resolve to the memory named "base".
     */
    private static int actionGoHome(CommandContext<class_2168> context) {
        return actionGotoMemory(context, "base");
    }

    private static int actionGoFarmDefault(CommandContext<class_2168> context) {
        return actionGotoMemory(context, "farm");
    }

    /**
     * A named go_farm passes only the name, so "go_farm barn" runs "goto_memory barn"; only the
     * bare form uses "farm".
     */
    private static int actionGoFarmNamed(CommandContext<class_2168> context) {
        return actionGotoMemory(context, StringArgumentType.getString(context, "name"));
    }

    private static int actionGotoMemoryDefault(CommandContext<class_2168> context) {
        return actionGotoMemory(context, "base");
    }

    private static int actionGotoMemoryNamed(CommandContext<class_2168> context) {
        return actionGotoMemory(context, StringArgumentType.getString(context, "name"));
    }

    private static int actionGotoMemory(CommandContext<class_2168> context, String name) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "goto_memory " + name
        );
        return sendActionResult(context, result);
    }

    private static int actionMineDefault(CommandContext<class_2168> context) {
        return actionMine(context, 1, 24);
    }

    private static int actionMineWithAmount(CommandContext<class_2168> context) {
        return actionMine(context, IntegerArgumentType.getInteger(context, "amount"), 24);
    }

    private static int actionMineWithAmountAndRadius(CommandContext<class_2168> context) {
        return actionMine(
            context,
            IntegerArgumentType.getInteger(context, "amount"),
            IntegerArgumentType.getInteger(context, "radius")
        );
    }

    /**
     * The block id is passed as typed and not validated here. Example: "mine stone" with defaults
     * runs "mine stone 1 24"; amount is limited to 1..8 and radius to 1..48.
     */
    private static int actionMine(CommandContext<class_2168> context, int amount, int radius) {
        String rawBlockId = StringArgumentType.getString(context, "block_id");
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "mine " + rawBlockId + " " + amount + " " + radius
        );
        return sendActionResult(context, result);
    }

    private static int actionDefendDefault(CommandContext<class_2168> context) {
        return actionDefend(context, 16);
    }

    private static int actionDefendWithRadius(CommandContext<class_2168> context) {
        return actionDefend(context, IntegerArgumentType.getInteger(context, "radius"));
    }

    /**
     * Default radius 16, sending "defend 16"; explicit radius 1..32.
     */
    private static int actionDefend(CommandContext<class_2168> context, int radius) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "defend " + radius
        );
        return sendActionResult(context, result);
    }

    private static int actionAttackHostilesDefault(CommandContext<class_2168> context) {
        return actionAttackHostiles(context, 1, 16);
    }

    private static int actionAttackHostilesWithAmount(CommandContext<class_2168> context) {
        return actionAttackHostiles(context, IntegerArgumentType.getInteger(context, "amount"), 16);
    }

    private static int actionAttackHostilesWithAmountAndRadius(CommandContext<class_2168> context) {
        return actionAttackHostiles(
            context,
            IntegerArgumentType.getInteger(context, "amount"),
            IntegerArgumentType.getInteger(context, "radius")
        );
    }

    /**
     * Defaults are 1 target within 16 blocks, sending "attack_hostiles 1 16"; amount is limited to
     * 1..6.
     */
    private static int actionAttackHostiles(CommandContext<class_2168> context, int amount, int radius) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "attack_hostiles " + amount + " " + radius
        );
        return sendActionResult(context, result);
    }

    private static int actionHarvestDefault(CommandContext<class_2168> context) {
        return actionHarvest(context, 8, 16);
    }

    private static int actionHarvestWithAmount(CommandContext<class_2168> context) {
        return actionHarvest(context, IntegerArgumentType.getInteger(context, "amount"), 16);
    }

    private static int actionHarvestWithAmountAndRadius(CommandContext<class_2168> context) {
        return actionHarvest(
            context,
            IntegerArgumentType.getInteger(context, "amount"),
            IntegerArgumentType.getInteger(context, "radius")
        );
    }

    /**
     * Defaults are amount 8 within radius 16, sending "harvest 8 16"; both explicit values are
     * bounded to 1..32.
     */
    private static int actionHarvest(CommandContext<class_2168> context, int amount, int radius) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "harvest " + amount + " " + radius
        );
        return sendActionResult(context, result);
    }

    private static int actionReplantDefault(CommandContext<class_2168> context) {
        return actionReplant(context, 8, 16);
    }

    private static int actionReplantWithAmount(CommandContext<class_2168> context) {
        return actionReplant(context, IntegerArgumentType.getInteger(context, "amount"), 16);
    }

    private static int actionReplantWithAmountAndRadius(CommandContext<class_2168> context) {
        return actionReplant(
            context,
            IntegerArgumentType.getInteger(context, "amount"),
            IntegerArgumentType.getInteger(context, "radius")
        );
    }

    /**
     * Same defaults and bounds as harvest, sending "replant 8 16".
     */
    private static int actionReplant(CommandContext<class_2168> context, int amount, int radius) {
        var result = CompanionActionService.execute(
            context.getSource().method_44023(),
            "replant " + amount + " " + radius
        );
        return sendActionResult(context, result);
    }

    /**
     * Example: "place stone 10 64 -5"; the coordinates are unbounded and the block id is passed as
     * typed.
     */
    private static int actionPlace(CommandContext<class_2168> context) {
        String command = "place "
            + StringArgumentType.getString(context, "block_id") + " "
            + IntegerArgumentType.getInteger(context, "x") + " "
            + IntegerArgumentType.getInteger(context, "y") + " "
            + IntegerArgumentType.getInteger(context, "z");
        var result = CompanionActionService.execute(context.getSource().method_44023(), command);
        return sendActionResult(context, result);
    }

    /**
     * The direction word is not checked here and goes to the action parser as typed; length is
     * bounded to 1..16, e.g. "build_line stone 0 64 0 north 5".
     */
    private static int actionBuildLine(CommandContext<class_2168> context) {
        String command = "build_line "
            + StringArgumentType.getString(context, "block_id") + " "
            + IntegerArgumentType.getInteger(context, "x") + " "
            + IntegerArgumentType.getInteger(context, "y") + " "
            + IntegerArgumentType.getInteger(context, "z") + " "
            + StringArgumentType.getString(context, "direction") + " "
            + IntegerArgumentType.getInteger(context, "length");
        var result = CompanionActionService.execute(context.getSource().method_44023(), command);
        return sendActionResult(context, result);
    }

    private static int actionPreviewTemplateDefault(CommandContext<class_2168> context) {
        return actionPreviewTemplate(context, "");
    }

    private static int actionPreviewTemplateWithDirection(CommandContext<class_2168> context) {
        return actionPreviewTemplate(context, StringArgumentType.getString(context, "direction"));
    }

    /**
     * The direction is appended only when non-blank, so the bare form, which passes "", sends four
     * fields, e.g. "preview_template hut 0 64 0", and the longer form adds the direction.
     */
    private static int actionPreviewTemplate(CommandContext<class_2168> context, String direction) {
        String command = "preview_template "
            + StringArgumentType.getString(context, "template") + " "
            + IntegerArgumentType.getInteger(context, "x") + " "
            + IntegerArgumentType.getInteger(context, "y") + " "
            + IntegerArgumentType.getInteger(context, "z");
        if (direction != null && !direction.isBlank()) {
            command += " " + direction;
        }
        var result = CompanionActionService.execute(context.getSource().method_44023(), command);
        return sendActionResult(context, result);
    }

    private static int actionStructures(CommandContext<class_2168> context) {
        var result = CompanionActionService.execute(context.getSource().method_44023(), "structures");
        return sendActionResult(context, result);
    }

    private static int actionBuildTemplateDefault(CommandContext<class_2168> context) {
        return actionBuildTemplate(context, "");
    }

    private static int actionBuildTemplateWithDirection(CommandContext<class_2168> context) {
        return actionBuildTemplate(context, StringArgumentType.getString(context, "direction"));
    }

    /**
     * Same assembly as actionPreviewTemplate, producing a build_template command with an optional
     * trailing direction.
     */
    private static int actionBuildTemplate(CommandContext<class_2168> context, String direction) {
        String command = "build_template "
            + StringArgumentType.getString(context, "template") + " "
            + IntegerArgumentType.getInteger(context, "x") + " "
            + IntegerArgumentType.getInteger(context, "y") + " "
            + IntegerArgumentType.getInteger(context, "z");
        if (direction != null && !direction.isBlank()) {
            command += " " + direction;
        }
        var result = CompanionActionService.execute(context.getSource().method_44023(), command);
        return sendActionResult(context, result);
    }

    /**
     * Turns a Result into chat output and the Brigadier return value. A success with a blank
     * message becomes "Action accepted." so the player always sees a reply; a failure sends its
     * message unchanged on the error channel and returns 0.
     */
    private static int sendActionResult(CommandContext<class_2168> context, CompanionActionService.Result result) {
        if (result.success()) {
            String message = result.message().isBlank() ? "Action accepted." : result.message();
            context.getSource().method_9226(
                () -> class_2561.method_43470(message),
                false
            );
            return 1;
        }

        context.getSource().method_9213(class_2561.method_43470(result.message()));
        return 0;
    }

    /**
     * Reloads the config first so refreshConfiguredNames, given the server from the source,
     * applies the new names. This node only needs permission level 2, so the console can run it.
     */
    private static int reload(CommandContext<class_2168> context) {
        CoreCompaionMod.reloadConfig();
        CompanionManager.refreshConfiguredNames(context.getSource().method_9211());
        context.getSource().method_9226(
            () -> class_2561.method_43470("Reloaded CoreCompanion config."),
            false
        );
        return 1;
    }

    /**
     * Reloads every interaction pack first, then reports the summary of the report that reload
     * left behind.
     */
    private static int reloadPacks(CommandContext<class_2168> context) {
        InteractionPackLoader.reloadAll();
        context.getSource().method_9226(
            () -> class_2561.method_43470("Reloaded companion interaction packs: " + InteractionPackLoader.lastReport().summary()),
            false
        );
        return 1;
    }

    /**
     * Asks CompanionStructureTemplates for its validation report and prints it under a header; the
     * command returns 1 whatever the report contains.
     */
    private static int reloadTemplates(CommandContext<class_2168> context) {
        String report = CompanionStructureTemplates.validationReport();
        context.getSource().method_9226(
            () -> class_2561.method_43470("Validated companion structure templates:\n" + report),
            false
        );
        return 1;
    }
}
