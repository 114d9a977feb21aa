/*
 * Turns chat messages and structured plan directives into GoalRequest values, then starts the
 * matching goal on the player's companion. detectPlayerRequest normalizes the text and rejects
 * negations, questions and messages without both a request verb and a companion-directed cue. It
 * then tries keyword matchers in a fixed priority order, where the first match wins, and takes the
 * amount from the first number it finds. parseDirective accepts either a JSON object with aliased
 * keys or a bare goal name. start checks config, companion presence, world, perks and readiness
 * before createGoal builds the Goal for the companion's executor; all members are static and no
 * mutable state is kept.
 */
package com.rentaren.corecompaion.planner;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionService;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.interaction.RelationshipPerks;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_3222;

/**
 * Parses supported plan directives and player phrases, then hands them to the deterministic goal executor.
 */
public final class GoalPlanner {
    /**
     * One parser instance, reused by parseDirective for every JSON directive; it carries no
     * per-call data.
     */
    private static final Gson GSON = new Gson();
    /**
     * Upper bound clampAmount applies to every amount from chat or JSON, so "get me 1000 logs"
     * becomes 256; the lower bound is 1.
     */
    private static final int MAX_PLANNER_AMOUNT = 256;

    /**
     * Every member is static, so the class is never instantiated.
     */
    private GoalPlanner() {
    }

    /**
     * Returns fixed text describing the COMPANION_PLAN format; its example objects use the keys
     * parseDirective reads (goal, amount, output, food), so renaming a key in stringField or
     * intField calls without updating this text leaves the two out of step.
     */
    public static String promptInstructions() {
        return """
                Deterministic companion plans:
                Use this only for high-level goals that the Java planner knows how to run. Do not invent steps.
                Current supported plan:
                COMPANION_PLAN: {"goal":"get_wood","amount":4,"output":"planks"}
                COMPANION_PLAN: {"goal":"get_wood","amount":4,"output":"logs"}
                COMPANION_PLAN: {"goal":"get_food","amount":4}
                COMPANION_PLAN: {"goal":"get_food","amount":4,"food":"melon"}
                COMPANION_PLAN: {"goal":"get_torches","amount":16}
                COMPANION_PLAN: {"goal":"farm_cycle","amount":16}
                COMPANION_PLAN: {"goal":"prepare_mining_trip","amount":16}
                COMPANION_PLAN: {"goal":"build_shelter"}
                COMPANION_PLAN: {"goal":"make_camp"}
                COMPANION_PLAN: {"goal":"wood_run","amount":8}
                COMPANION_PLAN: {"goal":"mining_expedition","amount":4}
                COMPANION_PLAN: {"goal":"return_and_deposit"}
                COMPANION_PLAN: {"goal":"farm_cycle_deposit","amount":16}
                COMPANION_PLAN: {"goal":"patrol_base"}
                COMPANION_PLAN: {"goal":"torch_path","amount":8}
                COMPANION_PLAN: {"goal":"prepare_toolkit","amount":16}
                COMPANION_PLAN: {"goal":"maintain_base"}
                COMPANION_PLAN: {"goal":"restock_base"}
                COMPANION_PLAN: {"goal":"tend_remembered_farm","amount":16}
                COMPANION_PLAN: {"goal":"light_area","amount":8}
                Use output=logs for requests like "bring logs". Use output=planks for requests like "get me wood" or "get planks". The Java planner handles mining logs, collecting drops, crafting planks when needed, and giving the requested form.
                Use get_food for requests to bring food. For melon or melon slice requests, set food=melon so the Java planner mines melon blocks and gives melon slices. Use get_torches for torch requests, torch_path for placing a short line of carried torches, light_area to place carried torches around the current area, farm_cycle to harvest and replant nearby crops, tend_remembered_farm to go to a remembered farm first, farm_cycle_deposit to farm and then stash items, prepare_mining_trip to hand over packed torches/food, prepare_toolkit to collect mining supplies and give a pickaxe, build_shelter only when Build template readiness says tiny_house is ready, make_camp to set up a starter base in one command (crafting table, furnace, chest, torches, and a bed from the camp template) when she is carrying those items, wood_run for a longer log run, mining_expedition for a short coal/iron sweep, return_and_deposit or restock_base to go to a remembered base and stash items in nearby storage, maintain_base to return home, sort/deposit, and light the base, patrol_base to return to base and patrol nearby, smelt_ores to take her raw iron/gold/copper to a nearby furnace and smelt them into ingots, tend_livestock to milk nearby cows (if she has buckets), shear sheep (if she has shears), and feed ready adult pairs their breeding food to start babies, and fish to sit by nearby water and reel in some fish.
                Do not combine COMPANION_PLAN with COMPANION_BARITONE for the same request.
                """;
    }

    /**
     * Returns a request only when the message reads as an instruction to the companion; after the
     * filters, the order of matchers decides ties, because many phrases satisfy several. Example:
     * "can you get me 3 logs please" passes (verb "get", cue "please"), misses every earlier
     * matcher, hits mentionsWood, and yields GET_WOOD with amount 3 and LOGS output.
     */
    public static Optional<GoalRequest> detectPlayerRequest(String message) {
        String normalized = normalize(message);
        // Computed from the whole message before any filtering and attached to every natural
        // request, not only wood ones; WOOD_RUN replaces it with LOGS.
        GoalRequest.WoodOutput output = outputFromNaturalRequest(normalized);
        // Any one of these returns empty: blank text, a negation such as "don't get wood", a
        // question opener such as "what" or "how", no request verb, or no sign the request is
        // aimed at the companion ("please", "for me", "you get", or an opening verb).
        if (normalized.isBlank() || isNegatedRequest(normalized) || isInformationQuestion(normalized)
                || !hasRequestVerb(normalized) || !hasPlayerDirectedCue(normalized)) {
            return Optional.empty();
        }
        // Checked before the deposit, restock and farm matchers because it combines them: "please
        // harvest the farm and stash it at home" also satisfies mentionsReturnAndDeposit,
        // mentionsRestockBase and mentionsRememberedFarm, but becomes FARM_CYCLE_DEPOSIT here.
        if (mentionsFarmCycleDeposit(normalized)) {
            return Optional.of(new GoalRequest(GoalType.FARM_CYCLE_DEPOSIT,
                    amountFrom(normalized, FarmCycleDepositGoal.defaultAmount()), "natural", output));
        }
        // Goals without a count use 1 and ignore any number in the message.
        if (mentionsReturnAndDeposit(normalized)) {
            return Optional.of(new GoalRequest(GoalType.RETURN_AND_DEPOSIT, 1, "natural", output));
        }
        if (mentionsMaintainBase(normalized)) {
            return Optional.of(new GoalRequest(GoalType.MAINTAIN_BASE, 1, "natural", output));
        }
        if (mentionsRestockBase(normalized)) {
            return Optional.of(new GoalRequest(GoalType.RESTOCK_BASE, 1, "natural", output));
        }
        if (mentionsSmelt(normalized)) {
            return Optional.of(new GoalRequest(GoalType.SMELT_ORES, 1, "natural", output));
        }
        if (mentionsTendLivestock(normalized)) {
            return Optional.of(new GoalRequest(GoalType.TEND_LIVESTOCK, 1, "natural", output));
        }
        if (mentionsFishing(normalized)) {
            return Optional.of(new GoalRequest(GoalType.FISH, amountFrom(normalized, FishGoal.defaultAmount()), "natural", output));
        }
        // Must run before mentionsFarmCycle, which it extends with a place word: "tend the farm at
        // home" becomes TEND_REMEMBERED_FARM, while "tend the farm" falls through to FARM_CYCLE.
        // The default amount is FarmCycleGoal's, matching defaultAmount.
        if (mentionsRememberedFarm(normalized)) {
            return Optional.of(new GoalRequest(GoalType.TEND_REMEMBERED_FARM,
                    amountFrom(normalized, FarmCycleGoal.defaultAmount()), "natural", output));
        }
        if (mentionsPatrolBase(normalized)) {
            return Optional.of(new GoalRequest(GoalType.PATROL_BASE, 1, "natural", output));
        }
        // Torch path runs before light area and plain torches; mentionsTorchPath excludes "place
        // torches around" so that phrase reaches mentionsLightArea instead.
        if (mentionsTorchPath(normalized)) {
            return Optional.of(new GoalRequest(GoalType.TORCH_PATH,
                    amountFrom(normalized, TorchPathGoal.defaultAmount()), "natural", output));
        }
        if (mentionsLightArea(normalized)) {
            return Optional.of(new GoalRequest(GoalType.LIGHT_AREA,
                    amountFrom(normalized, LightAreaGoal.defaultAmount()), "natural", output));
        }
        // Runs before both mining matchers: "prepare a pickaxe to mine" satisfies
        // mentionsToolkitPrep and mentionsMiningPrep, and becomes PREPARE_TOOLKIT here.
        if (mentionsToolkitPrep(normalized)) {
            return Optional.of(new GoalRequest(GoalType.PREPARE_TOOLKIT,
                    amountFrom(normalized, PrepareToolkitGoal.defaultAmount()), "natural", output));
        }
        if (mentionsMiningExpedition(normalized)) {
            return Optional.of(new GoalRequest(GoalType.MINING_EXPEDITION,
                    amountFrom(normalized, MiningExpeditionGoal.defaultAmount()), "natural", output));
        }
        // Any wood run also satisfies mentionsWood, so this must come first; the output is always
        // LOGS, even if the message says "planks".
        if (mentionsWoodRun(normalized)) {
            return Optional.of(new GoalRequest(GoalType.WOOD_RUN,
                    amountFrom(normalized, WoodRunGoal.defaultAmount()), "natural", GoalRequest.WoodOutput.LOGS));
        }
        if (mentionsWood(normalized)) {
            return Optional.of(new GoalRequest(GoalType.GET_WOOD,
                    amountFrom(normalized, GetWoodGoal.defaultAmount()), "natural", output));
        }
        // The only natural request carrying a food target: "bring me 2 melons please" gives
        // GET_FOOD, amount 2, target MELON.
        if (mentionsFood(normalized)) {
            return Optional.of(new GoalRequest(GoalType.GET_FOOD,
                    amountFrom(normalized, GetFoodGoal.defaultAmount()), "natural", output,
                    foodTargetFromNaturalRequest(normalized)));
        }
        // "light" counts as a torch word, so a light request the path and area matchers did not
        // take ends here, e.g. "get me some lights" becomes GET_TORCHES.
        if (mentionsTorches(normalized)) {
            return Optional.of(new GoalRequest(GoalType.GET_TORCHES,
                    amountFrom(normalized, GetTorchesGoal.defaultAmount()), "natural", output));
        }
        if (mentionsFarmCycle(normalized)) {
            return Optional.of(new GoalRequest(GoalType.FARM_CYCLE,
                    amountFrom(normalized, FarmCycleGoal.defaultAmount()), "natural", output));
        }
        if (mentionsMiningPrep(normalized)) {
            return Optional.of(new GoalRequest(GoalType.PREPARE_MINING_TRIP,
                    amountFrom(normalized, PrepareMiningTripGoal.defaultAmount()), "natural", output));
        }
        // Camp is tried before shelter, so "build a house at camp" becomes MAKE_CAMP rather than
        // BUILD_SHELTER.
        if (mentionsMakeCamp(normalized)) {
            return Optional.of(new GoalRequest(GoalType.MAKE_CAMP, 1, "natural", output));
        }
        if (mentionsShelterBuild(normalized)) {
            return Optional.of(new GoalRequest(GoalType.BUILD_SHELTER, 1, "natural", output));
        }
        // Reached when the filters passed but no matcher recognized a goal, e.g. "please get me a
        // diamond".
        return Optional.empty();
    }

    /**
     * Blank input, JSON that is not an object, malformed JSON and unknown goal names all give
     * empty.
     */
    public static Optional<GoalRequest> parseDirective(String directive) {
        if (directive == null || directive.isBlank()) {
            return Optional.empty();
        }
        String trimmed = directive.trim();
        // Only text opening with a brace is read as JSON; anything else is treated as a goal name
        // below.
        if (trimmed.startsWith("{")) {
            try {
                JsonElement parsed = GSON.fromJson(trimmed, JsonElement.class);
                if (parsed == null || !parsed.isJsonObject()) {
                    return Optional.empty();
                }
                JsonObject json = parsed.getAsJsonObject();
                // The goal name comes from the first of goal, type or name that holds a primitive,
                // so {"type":"get_food"} works like {"goal":"get_food"}.
                String rawGoal = stringField(json, "goal", "type", "name");
                Optional<GoalType> type = GoalType.parse(rawGoal);
                if (type.isEmpty()) {
                    return Optional.empty();
                }
                // A missing amount falls back to the goal's default and the result is always
                // clamped: "count":"7" reads as 7, while "amount":0 becomes 1.
                int amount = clampAmount(intField(json, "amount", "count").orElse(defaultAmount(type.get())));
                // Example: {"goal":"get_wood","output":"minecraft:oak_log"} normalizes the output
                // to "minecraft oak log", finds the word log, and picks LOGS.
                GoalRequest.WoodOutput output = outputFromDirective(rawGoal, json);
                // Read for every goal; it stays GENERIC unless the field spells melon in one of
                // the accepted forms.
                GoalRequest.FoodTarget foodTarget = foodTargetFromDirective(json);
                return Optional.of(new GoalRequest(type.get(), amount, "directive", output, foodTarget));
            } catch (JsonSyntaxException error) {
                CoreCompaionMod.LOGGER.warn("Malformed COMPANION_PLAN directive: {}", directive, error);
                return Optional.empty();
            }
        }
        // Bare-name path: the default amount is used as returned, without clampAmount, no food
        // target is passed, and the wood output comes from the name, so a name containing the word
        // log or logs once underscores become spaces selects LOGS.
        return GoalType.parse(trimmed).map(type -> new GoalRequest(type, defaultAmount(type), "directive",
                outputFromDirectiveName(trimmed)));
    }

    /**
     * Each failed check returns a readable failure Result and leaves the companion untouched; the
     * checks run in order: config switch, companion lookup, matching world, then readiness for the
     * shelter and camp goals.
     */
    public static CompanionActionService.Result start(class_3222 player, GoalRequest request) {
        if (!CoreCompaionMod.config().companionAiActionsEnabled()) {
            return CompanionActionService.Result.failure("Companion actions are disabled in config, so I cannot start a planner goal.");
        }
        Optional<CompanionEntity> foundCompanion = CompanionManager.getFor(player);
        if (foundCompanion.isEmpty()) {
            return CompanionActionService.Result.failure("No active companion found. Use /corecompaion spawn first.");
        }
        // The two values are compared by reference; a mismatch is reported to the player as the
        // companion being in another dimension.
        if (foundCompanion.get().method_37908() != player.method_51469()) {
            return CompanionActionService.Result.failure(foundCompanion.get().method_5476().getString()
                    + " is in another dimension. Use recall first, then start the planner goal again.");
        }
        // Perks may rewrite the request, so readiness checks, createGoal and the failure text all
        // use adjustedRequest rather than request.
        GoalRequest adjustedRequest = RelationshipPerks.adjustPlannerRequest(player, request);
        // A readiness method returns blank text when the goal can start; any other text becomes
        // the failure message as-is.
        if (adjustedRequest.type() == GoalType.BUILD_SHELTER) {
            String readinessProblem = BuildShelterGoal.readinessProblem(player, foundCompanion.get());
            if (!readinessProblem.isBlank()) {
                return CompanionActionService.Result.failure(readinessProblem);
            }
        }
        if (adjustedRequest.type() == GoalType.MAKE_CAMP) {
            String readinessProblem = MakeCampGoal.readinessProblem(player, foundCompanion.get());
            if (!readinessProblem.isBlank()) {
                return CompanionActionService.Result.failure(readinessProblem);
            }
        }
        // createGoal throws for RECOVER_DEATH_DROPS instead of returning null, so a request of
        // that type propagates as an exception from start rather than producing a failure Result.
        Goal goal = createGoal(adjustedRequest);
        if (goal == null) {
            return CompanionActionService.Result.failure("Unsupported planner goal: " + adjustedRequest.type().id());
        }
        // The goal starts only after every check above has passed; the executor is given both the
        // goal and the requesting player.
        foundCompanion.get().getGoalTaskExecutor().start(goal, player);
        return CompanionActionService.Result.success("Started planner goal: " + goal.displayName() + ".");
    }

    /**
     * The switch has no default, so adding a GoalType constant stops compilation here until it is
     * mapped. Goals created without arguments ignore request.amount().
     */
    private static Goal createGoal(GoalRequest request) {
        return switch (request.type()) {
            case GET_WOOD -> GetWoodGoal.create(request.amount(), request.woodOutput());
            case GET_FOOD -> GetFoodGoal.create(request.amount(), request.foodTarget());
            case GET_TORCHES -> GetTorchesGoal.create(request.amount());
            case FARM_CYCLE -> FarmCycleGoal.create(request.amount());
            case PREPARE_MINING_TRIP -> PrepareMiningTripGoal.create(request.amount());
            case PREPARE_TOOLKIT -> PrepareToolkitGoal.create(request.amount());
            case BUILD_SHELTER -> BuildShelterGoal.create();
            case WOOD_RUN -> WoodRunGoal.create(request.amount());
            case MINING_EXPEDITION -> MiningExpeditionGoal.create(request.amount());
            case RETURN_AND_DEPOSIT -> ReturnAndDepositGoal.create();
            case FARM_CYCLE_DEPOSIT -> FarmCycleDepositGoal.create(request.amount());
            case PATROL_BASE -> PatrolBaseGoal.create();
            case TORCH_PATH -> TorchPathGoal.create(request.amount());
            case MAINTAIN_BASE -> BaseChoreGoals.maintainBase();
            case RESTOCK_BASE -> BaseChoreGoals.restockBase();
            case TEND_REMEMBERED_FARM -> TendRememberedFarmGoal.create(request.amount());
            case LIGHT_AREA -> LightAreaGoal.create(request.amount());
            case SMELT_ORES -> SmeltOresGoal.create();
            case TEND_LIVESTOCK -> TendLivestockGoal.create();
            case FISH -> FishGoal.create(request.amount());
            case MAKE_CAMP -> MakeCampGoal.create();
            case RECOVER_DEATH_DROPS -> throw new IllegalArgumentException("recover_death_drops is started internally on owner death, not through the goal planner");
        };
    }

    /**
     * Exhaustive like createGoal; goals with no count use 1, and TEND_REMEMBERED_FARM shares
     * FarmCycleGoal's default, as detectPlayerRequest does.
     */
    private static int defaultAmount(GoalType type) {
        return switch (type) {
            case GET_WOOD -> GetWoodGoal.defaultAmount();
            case GET_FOOD -> GetFoodGoal.defaultAmount();
            case GET_TORCHES -> GetTorchesGoal.defaultAmount();
            case FARM_CYCLE -> FarmCycleGoal.defaultAmount();
            case PREPARE_MINING_TRIP -> PrepareMiningTripGoal.defaultAmount();
            case PREPARE_TOOLKIT -> PrepareToolkitGoal.defaultAmount();
            case BUILD_SHELTER -> 1;
            case WOOD_RUN -> WoodRunGoal.defaultAmount();
            case MINING_EXPEDITION -> MiningExpeditionGoal.defaultAmount();
            case RETURN_AND_DEPOSIT -> 1;
            case FARM_CYCLE_DEPOSIT -> FarmCycleDepositGoal.defaultAmount();
            case PATROL_BASE -> 1;
            case TORCH_PATH -> TorchPathGoal.defaultAmount();
            case MAINTAIN_BASE, RESTOCK_BASE -> 1;
            case TEND_REMEMBERED_FARM -> FarmCycleGoal.defaultAmount();
            case LIGHT_AREA -> LightAreaGoal.defaultAmount();
            case SMELT_ORES, TEND_LIVESTOCK, MAKE_CAMP, RECOVER_DEATH_DROPS -> 1;
            case FISH -> FishGoal.defaultAmount();
        };
    }

    /**
     * Example: "Get me 5 logs, please!" becomes "get me 5 logs please", and "don't" becomes "don
     * t", the form isNegatedRequest lists. Underscores survive, so "melon_slice" stays one word;
     * null gives "" and the callers treat that as blank.
     */
    private static String normalize(String message) {
        if (message == null) {
            return "";
        }
        // Hyphens are left out of the removal class so the next step turns each one into its own
        // space, splitting "torch-path" into "torch path".
        return message.toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_\\s-]+", " ")
                .replace('-', ' ')
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Whole-word matching means "wooden" or "logging" do not count.
     */
    private static boolean mentionsWood(String normalized) {
        return hasWord(normalized, "wood")
                || hasWord(normalized, "woods")
                || hasWord(normalized, "log")
                || hasWord(normalized, "logs")
                || hasWord(normalized, "plank")
                || hasWord(normalized, "planks")
                || hasWord(normalized, "tree")
                || hasWord(normalized, "trees");
    }

    /**
     * The underscore spellings are listed because normalize keeps underscores, so "melon_slice"
     * arrives as one word.
     */
    private static boolean mentionsFood(String normalized) {
        return hasWord(normalized, "food")
                || hasWord(normalized, "snack")
                || hasWord(normalized, "snacks")
                || hasWord(normalized, "bread")
                || hasWord(normalized, "meat")
                || hasWord(normalized, "melon")
                || hasWord(normalized, "melons")
                || hasWord(normalized, "melon_slice")
                || hasWord(normalized, "melon_slices")
                || hasWord(normalized, "beef")
                || hasWord(normalized, "pork")
                || hasWord(normalized, "chicken")
                || hasWord(normalized, "mutton")
                || hasWord(normalized, "carrot")
                || hasWord(normalized, "potato");
    }

    /**
     * "light" and "lights" count as torch words, which also feeds mentionsTorchPath and
     * mentionsLightArea.
     */
    private static boolean mentionsTorches(String normalized) {
        return hasWord(normalized, "torch")
                || hasWord(normalized, "torches")
                || hasWord(normalized, "light")
                || hasWord(normalized, "lights");
    }

    /**
     * Needs both a farm noun and a work verb anywhere in the message; "farm" alone does not match.
     */
    private static boolean mentionsFarmCycle(String normalized) {
        return (hasWord(normalized, "farm") || hasWord(normalized, "crops") || hasWord(normalized, "crop"))
                && (hasWord(normalized, "tend") || hasWord(normalized, "harvest") || hasWord(normalized, "replant")
                || hasWord(normalized, "cycle") || hasWord(normalized, "work"));
    }

    /**
     * Only adds a storage word to mentionsFarmCycle, so "harvest the crops and store them"
     * matches.
     */
    private static boolean mentionsFarmCycleDeposit(String normalized) {
        return mentionsFarmCycle(normalized)
                && (hasWord(normalized, "deposit") || hasWord(normalized, "stash") || hasWord(normalized, "store"));
    }

    /**
     * Needs a mining word ("cave" counts) together with a packing or trip word, in any order.
     */
    private static boolean mentionsMiningPrep(String normalized) {
        return (hasWord(normalized, "mine") || hasWord(normalized, "mining") || hasWord(normalized, "cave"))
                && (hasWord(normalized, "prepare") || hasWord(normalized, "prep") || hasWord(normalized, "pack")
                || hasWord(normalized, "supplies") || hasWord(normalized, "trip"));
    }

    /**
     * Pairs a tool word with a making or fetching verb; "bring" and "get" count here, so "get me a
     * pickaxe" is a toolkit request.
     */
    private static boolean mentionsToolkitPrep(String normalized) {
        return (hasWord(normalized, "toolkit") || hasWord(normalized, "tools") || hasWord(normalized, "pickaxe"))
                && (hasWord(normalized, "prepare") || hasWord(normalized, "prep") || hasWord(normalized, "make")
                || hasWord(normalized, "craft") || hasWord(normalized, "bring") || hasWord(normalized, "get"));
    }

    /**
     * The listed phrases need adjacent words; otherwise a mining word plus expedition, sweep or
     * run anywhere in the message is enough.
     */
    private static boolean mentionsMiningExpedition(String normalized) {
        return containsPhrase(normalized, "mining expedition")
                || containsPhrase(normalized, "mining run")
                || containsPhrase(normalized, "ore run")
                || containsPhrase(normalized, "short mining")
                || ((hasWord(normalized, "mine") || hasWord(normalized, "mining"))
                && (hasWord(normalized, "expedition") || hasWord(normalized, "sweep") || hasWord(normalized, "run")));
    }

    /**
     * The fallback reuses mentionsWood, so "tree sweep" or "logs run" counts as a wood run.
     */
    private static boolean mentionsWoodRun(String normalized) {
        return containsPhrase(normalized, "wood run")
                || containsPhrase(normalized, "log run")
                || containsPhrase(normalized, "lumber run")
                || (mentionsWood(normalized) && (hasWord(normalized, "run") || hasWord(normalized, "sweep")));
    }

    /**
     * Besides the phrases, deposit or stash combined with home, base or return anywhere counts.
     */
    private static boolean mentionsReturnAndDeposit(String normalized) {
        return containsPhrase(normalized, "return and deposit")
                || containsPhrase(normalized, "go home and deposit")
                || containsPhrase(normalized, "go home and stash")
                || containsPhrase(normalized, "deposit run")
                || containsPhrase(normalized, "stash run")
                || ((hasWord(normalized, "deposit") || hasWord(normalized, "stash"))
                && (hasWord(normalized, "home") || hasWord(normalized, "base") || hasWord(normalized, "return")));
    }

    /**
     * "clean" with base or home counts as maintenance, so "clean up the base" matches.
     */
    private static boolean mentionsMaintainBase(String normalized) {
        return containsPhrase(normalized, "maintain base")
                || containsPhrase(normalized, "maintain home")
                || containsPhrase(normalized, "base chores")
                || containsPhrase(normalized, "home chores")
                || ((hasWord(normalized, "maintain") || hasWord(normalized, "chores") || hasWord(normalized, "clean"))
                && (hasWord(normalized, "base") || hasWord(normalized, "home")));
    }

    /**
     * Like mentionsReturnAndDeposit, but only base or home, not return, complete the pair, and
     * "store" also counts.
     */
    private static boolean mentionsRestockBase(String normalized) {
        return containsPhrase(normalized, "restock base")
                || containsPhrase(normalized, "restock home")
                || containsPhrase(normalized, "stash at base")
                || containsPhrase(normalized, "store at base")
                || ((hasWord(normalized, "restock") || hasWord(normalized, "stash") || hasWord(normalized, "store"))
                && (hasWord(normalized, "base") || hasWord(normalized, "home")));
    }

    /**
     * "smelt" alone is enough; "cook" needs an ore or metal word, so "cook some beef" does not
     * match here.
     */
    private static boolean mentionsSmelt(String normalized) {
        return hasWord(normalized, "smelt")
                || containsPhrase(normalized, "cook the ore")
                || containsPhrase(normalized, "cook my ore")
                || (hasWord(normalized, "cook") && (hasWord(normalized, "ore") || hasWord(normalized, "ores")
                || hasWord(normalized, "iron") || hasWord(normalized, "gold") || hasWord(normalized, "copper")));
    }

    /**
     * "breed" or "shear" alone is enough; "milk" needs a cow word, and "tend" or "feed" need an
     * animal word.
     */
    private static boolean mentionsTendLivestock(String normalized) {
        return hasWord(normalized, "breed")
                || hasWord(normalized, "shear")
                || (hasWord(normalized, "milk") && (hasWord(normalized, "cow") || hasWord(normalized, "cows")))
                || containsPhrase(normalized, "tend the animals")
                || containsPhrase(normalized, "tend animals")
                || containsPhrase(normalized, "tend the livestock")
                || containsPhrase(normalized, "tend livestock")
                || ((hasWord(normalized, "tend") || hasWord(normalized, "feed"))
                && (hasWord(normalized, "animal") || hasWord(normalized, "animals") || hasWord(normalized, "livestock")
                || hasWord(normalized, "cow") || hasWord(normalized, "cows") || hasWord(normalized, "sheep")
                || hasWord(normalized, "pig") || hasWord(normalized, "pigs") || hasWord(normalized, "chicken")
                || hasWord(normalized, "chickens")));
    }

    /**
     * Any standalone "fish" or "fishing" matches, which already covers both listed phrases.
     */
    private static boolean mentionsFishing(String normalized) {
        return hasWord(normalized, "fish")
                || hasWord(normalized, "fishing")
                || containsPhrase(normalized, "catch some fish")
                || containsPhrase(normalized, "go fish");
    }

    /**
     * Extends mentionsFarmCycle with a word naming a known place; "base" and "home" count as that
     * place.
     */
    private static boolean mentionsRememberedFarm(String normalized) {
        return mentionsFarmCycle(normalized)
                && (hasWord(normalized, "remembered") || hasWord(normalized, "saved") || hasWord(normalized, "known")
                || hasWord(normalized, "base") || hasWord(normalized, "home"));
    }

    /**
     * "patrol" needs base or home somewhere in the message; "patrol the area" does not match.
     */
    private static boolean mentionsPatrolBase(String normalized) {
        return containsPhrase(normalized, "patrol base")
                || containsPhrase(normalized, "base patrol")
                || containsPhrase(normalized, "patrol home")
                || (hasWord(normalized, "patrol") && (hasWord(normalized, "base") || hasWord(normalized, "home")));
    }

    /**
     * A torch word plus path, line or trail anywhere also counts, so "light a line over there"
     * matches.
     */
    private static boolean mentionsTorchPath(String normalized) {
        return containsPhrase(normalized, "torch path")
                || containsPhrase(normalized, "light path")
                || (containsPhrase(normalized, "place torches") && !containsPhrase(normalized, "place torches around"))
                || containsPhrase(normalized, "light trail")
                || (mentionsTorches(normalized) && (hasWord(normalized, "path")
                || hasWord(normalized, "line") || hasWord(normalized, "trail")));
    }

    /**
     * "light up" matches on its own; otherwise a torch word must appear with area, around or
     * nearby.
     */
    private static boolean mentionsLightArea(String normalized) {
        return containsPhrase(normalized, "light area")
                || containsPhrase(normalized, "light up")
                || containsPhrase(normalized, "place lights")
                || containsPhrase(normalized, "place torches around")
                || (mentionsTorches(normalized) && (hasWord(normalized, "area")
                || hasWord(normalized, "around") || hasWord(normalized, "nearby")));
    }

    /**
     * Needs a building noun and a building verb together; "house" alone does not match.
     */
    private static boolean mentionsShelterBuild(String normalized) {
        return (hasWord(normalized, "shelter") || hasWord(normalized, "house") || hasWord(normalized, "hut"))
                && (hasWord(normalized, "build") || hasWord(normalized, "make") || hasWord(normalized, "place"));
    }

    /**
     * A camp word alone is enough, with no verb needed; otherwise the message needs a setup verb
     * plus both "starter" and "base", e.g. "set up a starter base".
     */
    private static boolean mentionsMakeCamp(String normalized) {
        if (hasWord(normalized, "camp") || hasWord(normalized, "basecamp") || hasWord(normalized, "campsite")) {
            return true;
        }
        // "set up"/"make a starter base" style phrases.
        boolean setupVerb = hasWord(normalized, "make") || hasWord(normalized, "build")
                || hasWord(normalized, "set") || hasWord(normalized, "setup")
                || hasWord(normalized, "start");
        return setupVerb && hasWord(normalized, "starter") && hasWord(normalized, "base");
    }

    /**
     * Planks win when both are named, so "get me logs and planks" gives PLANKS; with neither named
     * the default is PLANKS too.
     */
    private static GoalRequest.WoodOutput outputFromNaturalRequest(String normalized) {
        if (hasWord(normalized, "plank") || hasWord(normalized, "planks")) {
            return GoalRequest.WoodOutput.PLANKS;
        }
        if (hasWord(normalized, "log") || hasWord(normalized, "logs") || hasWord(normalized, "tree") || hasWord(normalized, "trees")) {
            return GoalRequest.WoodOutput.LOGS;
        }
        return GoalRequest.WoodOutput.PLANKS;
    }

    /**
     * Any melon spelling selects MELON; everything else, including "beef", is GENERIC.
     */
    private static GoalRequest.FoodTarget foodTargetFromNaturalRequest(String normalized) {
        if (hasWord(normalized, "melon") || hasWord(normalized, "melons")
                || hasWord(normalized, "melon_slice") || hasWord(normalized, "melon_slices")) {
            return GoalRequest.FoodTarget.MELON;
        }
        return GoalRequest.FoodTarget.GENERIC;
    }

    /**
     * Spaces go back to underscores after normalize so "melon slice" and "minecraft:melon_slice"
     * compare against the underscored spellings; a missing field becomes "" and gives GENERIC.
     */
    private static GoalRequest.FoodTarget foodTargetFromDirective(JsonObject json) {
        String rawTarget = stringField(json, "food", "food_target", "item", "target");
        String normalized = normalize(rawTarget).replace(' ', '_');
        return normalized.equals("melon") || normalized.equals("melons") || normalized.equals("melon_slice")
                || normalized.equals("melon_slices") || normalized.equals("minecraft_melon")
                || normalized.equals("minecraft_melon_slice")
                ? GoalRequest.FoodTarget.MELON
                : GoalRequest.FoodTarget.GENERIC;
    }

    /**
     * The opposite direction to foodTargetFromDirective: underscores become spaces so "oak_log"
     * reads as the word log. Logs are checked before planks here, and with neither present the
     * goal name decides.
     */
    private static GoalRequest.WoodOutput outputFromDirective(String rawGoal, JsonObject json) {
        String rawOutput = stringField(json, "output", "item", "result", "deliver");
        String normalized = normalize(rawOutput).replace('_', ' ');
        if (hasWord(normalized, "log") || hasWord(normalized, "logs")) {
            return GoalRequest.WoodOutput.LOGS;
        }
        if (hasWord(normalized, "plank") || hasWord(normalized, "planks")) {
            return GoalRequest.WoodOutput.PLANKS;
        }
        return outputFromDirectiveName(rawGoal);
    }

    /**
     * Example: a goal name "get_logs" becomes "get logs" and selects LOGS; any other name gives
     * PLANKS.
     */
    private static GoalRequest.WoodOutput outputFromDirectiveName(String rawGoal) {
        String normalized = normalize(rawGoal).replace('_', ' ');
        if (hasWord(normalized, "log") || hasWord(normalized, "logs")) {
            return GoalRequest.WoodOutput.LOGS;
        }
        return GoalRequest.WoodOutput.PLANKS;
    }

    /**
     * Necessary but not sufficient: hasPlayerDirectedCue must also pass.
     */
    private static boolean hasRequestVerb(String normalized) {
        return hasWord(normalized, "get")
                || hasWord(normalized, "bring")
                || hasWord(normalized, "gather")
                || hasWord(normalized, "collect")
                || hasWord(normalized, "fetch")
                || hasWord(normalized, "grab")
                || hasWord(normalized, "mine")
                || hasWord(normalized, "chop")
                || hasWord(normalized, "cut")
                || hasWord(normalized, "harvest")
                || hasWord(normalized, "replant")
                || hasWord(normalized, "tend")
                || hasWord(normalized, "prepare")
                || hasWord(normalized, "prep")
                || hasWord(normalized, "pack")
                || hasWord(normalized, "build")
                || hasWord(normalized, "make")
                || hasWord(normalized, "craft")
                || hasWord(normalized, "maintain")
                || hasWord(normalized, "restock")
                || hasWord(normalized, "patrol")
                || hasWord(normalized, "light")
                || hasWord(normalized, "place")
                || hasWord(normalized, "guard")
                || hasWord(normalized, "stash")
                || hasWord(normalized, "deposit")
                || hasWord(normalized, "store")
                || hasWord(normalized, "clean")
                || hasWord(normalized, "sort")
                || hasWord(normalized, "smelt")
                || hasWord(normalized, "cook")
                || hasWord(normalized, "breed")
                || hasWord(normalized, "shear")
                || hasWord(normalized, "milk")
                || hasWord(normalized, "feed")
                || hasWord(normalized, "fish")
                || hasWord(normalized, "fishing");
    }

    /**
     * The leading space keeps these from matching inside longer words, but with no trailing space
     * " me log" also matches "me logs"; a message that begins with "you ..." has no space before
     * "you", so those entries do not match at the start.
     */
    private static boolean hasPlayerDirectedCue(String normalized) {
        return startsWithRequestVerb(normalized)
                || hasWord(normalized, "please")
                || normalized.contains(" for me ")
                || normalized.endsWith(" for me")
                || normalized.contains(" me wood")
                || normalized.contains(" me log")
                || normalized.contains(" you get")
                || normalized.contains(" you bring")
                || normalized.contains(" you gather")
                || normalized.contains(" you collect")
                || normalized.contains(" you fetch")
                || normalized.contains(" you grab")
                || normalized.contains(" you mine")
                || normalized.contains(" you chop")
                || normalized.contains(" you cut")
                || normalized.contains(" you harvest")
                || normalized.contains(" you replant")
                || normalized.contains(" you tend")
                || normalized.contains(" you prepare")
                || normalized.contains(" you prep")
                || normalized.contains(" you pack")
                || normalized.contains(" you build")
                || normalized.contains(" you make")
                || normalized.contains(" you craft")
                || normalized.contains(" you maintain")
                || normalized.contains(" you restock")
                || normalized.contains(" you patrol")
                || normalized.contains(" you light")
                || normalized.contains(" you place")
                || normalized.contains(" you guard")
                || normalized.contains(" you stash")
                || normalized.contains(" you store")
                || normalized.contains(" you clean")
                || normalized.contains(" you sort");
    }

    /**
     * Shorter than hasRequestVerb: a message opening with smelt, cook, breed, shear, milk, feed or
     * fish still needs another cue such as "please" or "for me".
     */
    private static boolean startsWithRequestVerb(String normalized) {
        return startsWithWord(normalized, "get")
                || startsWithWord(normalized, "bring")
                || startsWithWord(normalized, "gather")
                || startsWithWord(normalized, "collect")
                || startsWithWord(normalized, "fetch")
                || startsWithWord(normalized, "grab")
                || startsWithWord(normalized, "mine")
                || startsWithWord(normalized, "chop")
                || startsWithWord(normalized, "cut")
                || startsWithWord(normalized, "harvest")
                || startsWithWord(normalized, "replant")
                || startsWithWord(normalized, "tend")
                || startsWithWord(normalized, "prepare")
                || startsWithWord(normalized, "prep")
                || startsWithWord(normalized, "pack")
                || startsWithWord(normalized, "build")
                || startsWithWord(normalized, "make")
                || startsWithWord(normalized, "craft")
                || startsWithWord(normalized, "maintain")
                || startsWithWord(normalized, "restock")
                || startsWithWord(normalized, "patrol")
                || startsWithWord(normalized, "light")
                || startsWithWord(normalized, "place")
                || startsWithWord(normalized, "guard")
                || startsWithWord(normalized, "stash")
                || startsWithWord(normalized, "deposit")
                || startsWithWord(normalized, "store")
                || startsWithWord(normalized, "clean")
                || startsWithWord(normalized, "sort");
    }

    /**
     * "stop" counts only when followed by more words; "don t" is how normalize renders "don't".
     */
    private static boolean isNegatedRequest(String normalized) {
        return normalized.contains(" do not ")
                || normalized.startsWith("do not ")
                || normalized.contains(" dont ")
                || normalized.startsWith("dont ")
                || normalized.contains(" don t ")
                || normalized.startsWith("don t ")
                || normalized.contains(" stop ")
                || normalized.startsWith("stop ");
    }

    /**
     * "do" catches "do you have wood", while "don t ..." is left to isNegatedRequest; "can",
     * "could" and "will" are not listed, so "can you get wood" continues as a request.
     */
    private static boolean isInformationQuestion(String normalized) {
        return startsWithWord(normalized, "what")
                || startsWithWord(normalized, "where")
                || startsWithWord(normalized, "when")
                || startsWithWord(normalized, "why")
                || startsWithWord(normalized, "how")
                || startsWithWord(normalized, "do")
                || startsWithWord(normalized, "did")
                || startsWithWord(normalized, "are")
                || startsWithWord(normalized, "should");
    }

    /**
     * Padding both sides lets the first and last words match, and the match is whole-word: "logs"
     * does not match "log".
     */
    private static boolean hasWord(String normalized, String word) {
        return (" " + normalized + " ").contains(" " + word + " ");
    }

    /**
     * The same test as hasWord, used for multi-word phrases; the words must be adjacent and in
     * order as normalize left them.
     */
    private static boolean containsPhrase(String normalized, String phrase) {
        return (" " + normalized + " ").contains(" " + phrase + " ");
    }

    /**
     * Exact match or the word followed by a space, so "getting" does not count as "get".
     */
    private static boolean startsWithWord(String normalized, String word) {
        return normalized.equals(word) || normalized.startsWith(word + " ");
    }

    /**
     * Returns the first positive token in word order, either digits or a number word. "a"/"an"
     * count as 1 only when no other number is stated and the words are not "a few": "get me a
     * stack of 16 logs" gives 16, "get me a few torches" the fallback. A digit run too large for an
     * int throws, falls through to numberWord, scores 0 and is skipped. Zero is skipped too, and a
     * minus sign has already become a space, so "-5" reads as 5. Every result, including the
     * fallback, is clamped.
     */
    private static int amountFrom(String normalized, int fallback) {
        // Records whether "a" or "an" appeared, so the article only decides the amount once no
        // real number has been found.
        boolean article = false;
        // normalize has already collapsed whitespace, so each part is a single word.
        for (String part : normalized.split("\\s+")) {
            try {
                int parsed = Integer.parseInt(part);
                if (parsed > 0) {
                    return clampAmount(parsed);
                }
            } catch (NumberFormatException ignored) {
                int wordAmount = numberWord(part);
                // Excludes the articles here so that a real number later in the message can still
                // win.
                if (wordAmount > 0 && !part.equals("a") && !part.equals("an")) {
                    return clampAmount(wordAmount);
                }
                // Only "a" or "an" reach this line with a positive score, because any other number
                // word has already returned.
                article |= wordAmount > 0;
            }
        }
        // Example: "get me a log" sets article, has no "a few", and gives 1; "get me logs" gives
        // the fallback.
        return clampAmount(article && !containsPhrase(normalized, "a few") ? 1 : fallback);
    }

    /**
     * Example: 0 or a negative becomes 1, and 300 becomes 256.
     */
    private static int clampAmount(int amount) {
        return Math.max(1, Math.min(MAX_PLANNER_AMOUNT, amount));
    }

    /**
     * Covers only one through eight plus the articles; "ten" or "dozen" scores 0.
     */
    private static int numberWord(String word) {
        return switch (word) {
            case "one", "a", "an" -> 1;
            case "two" -> 2;
            case "three" -> 3;
            case "four" -> 4;
            case "five" -> 5;
            case "six" -> 6;
            case "seven" -> 7;
            case "eight" -> 8;
            default -> 0;
        };
    }

    /**
     * The first alias holding a primitive wins, and objects or arrays are skipped; a number comes
     * back as its text, and a missing field gives "".
     */
    private static String stringField(JsonObject json, String... names) {
        for (String name : names) {
            if (json.has(name) && json.get(name).isJsonPrimitive()) {
                return json.get(name).getAsString().trim();
            }
        }
        return "";
    }

    /**
     * Stops at the first alias holding a primitive; if that value is not an int, such as "many",
     * it returns empty without trying later aliases, and parseDirective then uses the default.
     */
    private static Optional<Integer> intField(JsonObject json, String... names) {
        for (String name : names) {
            if (json.has(name) && json.get(name).isJsonPrimitive()) {
                try {
                    return Optional.of(json.get(name).getAsInt());
                } catch (NumberFormatException | UnsupportedOperationException ignored) {
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }
}
