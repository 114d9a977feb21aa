/*
 * Tests GoalPlanner's two entry points and GoalType.parse as pure functions, with no host.
 * detectPlayerRequest reads free chat and tags its result "natural"; parseDirective reads a
 * COMPANION_PLAN body, either a JSON object or a bare goal id, and tags its result "directive".
 * The detect and directive helpers assert that a result is present before unwrapping it, so a
 * missed parse fails with the input text as the message. The cases pin down which goal each phrase
 * maps to, how amounts are read, defaulted and clamped to 1..256, and which inputs produce
 * nothing.
 */
package com.rentaren.corecompaion.planner;

import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules planner goals start by: chat phrase detection, COMPANION_PLAN directives, goal ids and amounts. */
class GoalParsingTest {
	private static GoalRequest detect(String message) {
		Optional<GoalRequest> request = GoalPlanner.detectPlayerRequest(message);
		assertTrue(request.isPresent(), message);
		return request.get();
	}

	private static GoalRequest directive(String text) {
		Optional<GoalRequest> request = GoalPlanner.parseDirective(text);
		assertTrue(request.isPresent(), text);
		return request.get();
	}

	@Test
	void eachGoalHasAPhraseAndCompoundGoalsWinOverTheBroaderOnes() {
		// Compound phrases must pick the narrower goal: "harvest the crops and stash them" gives
		// FARM_CYCLE_DEPOSIT, not FARM_CYCLE, and "place torches around the base" gives
		// LIGHT_AREA, not TORCH_PATH.
		Map<String, GoalType> phrases = Map.ofEntries(
				Map.entry("get me some wood", GoalType.GET_WOOD),
				Map.entry("bring me food please", GoalType.GET_FOOD),
				Map.entry("get me chicken", GoalType.GET_FOOD),
				Map.entry("craft some torches for me", GoalType.GET_TORCHES),
				Map.entry("harvest the crops", GoalType.FARM_CYCLE),
				Map.entry("harvest the crops and stash them", GoalType.FARM_CYCLE_DEPOSIT),
				Map.entry("tend the farm at home", GoalType.TEND_REMEMBERED_FARM),
				Map.entry("pack supplies for the mining trip", GoalType.PREPARE_MINING_TRIP),
				Map.entry("prepare my toolkit", GoalType.PREPARE_TOOLKIT),
				Map.entry("build a shelter please", GoalType.BUILD_SHELTER),
				Map.entry("build a house at the camp", GoalType.MAKE_CAMP),
				Map.entry("make a starter base", GoalType.MAKE_CAMP),
				Map.entry("gather logs on the wood run", GoalType.WOOD_RUN),
				Map.entry("mine ores on the mining expedition", GoalType.MINING_EXPEDITION),
				Map.entry("please go home and deposit", GoalType.RETURN_AND_DEPOSIT),
				Map.entry("stash my stuff at home", GoalType.RETURN_AND_DEPOSIT),
				Map.entry("patrol the base", GoalType.PATROL_BASE),
				Map.entry("place torches along the path", GoalType.TORCH_PATH),
				Map.entry("maintain the base", GoalType.MAINTAIN_BASE),
				Map.entry("restock the base please", GoalType.RESTOCK_BASE),
				Map.entry("light up the area please", GoalType.LIGHT_AREA),
				Map.entry("place torches around the base", GoalType.LIGHT_AREA),
				Map.entry("smelt my ores please", GoalType.SMELT_ORES),
				Map.entry("feed the chickens please", GoalType.TEND_LIVESTOCK),
				Map.entry("go fishing please", GoalType.FISH));
		// Each case is checked on its own, with the phrase as the failure message, because
		// Map.ofEntries has no fixed order.
		phrases.forEach((phrase, type) -> assertEquals(type, detect(phrase).type(), phrase));
		assertEquals("natural", detect("get me some wood").source());
		// Negations, information questions, no request verb and nothing addressed to her start nothing.
		for (String message : new String[] {"", "don't get wood", "do not bring food", "stop harvest the crops",
				"what wood do you have", "where can I fish", "the wood is nice", "i will gather wood"}) {
			assertTrue(GoalPlanner.detectPlayerRequest(message).isEmpty(), message);
		}
	}

	@Test
	void chatAmountsAndOutputsAreReadAndClamped() {
		GoalRequest logs = detect("get me 12 logs");
		assertEquals(12, logs.amount());
		// Asking for logs sets LOGS output; naming planks as well switches it to PLANKS.
		assertEquals(GoalRequest.WoodOutput.LOGS, logs.woodOutput());
		assertEquals(GoalRequest.WoodOutput.PLANKS, detect("get me logs and planks").woodOutput());
		// Number words are read, so "five" gives 5.
		assertEquals(5, detect("bring me five planks").amount());
		// The first number wins; "a" is one only when no number is stated, and "a few" states none.
		assertEquals(16, detect("get me a stack of 16 logs").amount());
		assertEquals(1, detect("get me a log").amount());
		// "a few" states no number, so the torch default of 16 applies, the same default an
		// unreadable directive amount gets below.
		assertEquals(16, detect("get me a few torches").amount());
		// 9000 is clamped to the cap of 256.
		assertEquals(256, detect("get me 9000 logs").amount());
		// With no number the wood goal defaults to 4.
		assertEquals(4, detect("get me wood").amount());
		// Planks are named here, yet the wood run yields LOGS.
		assertEquals(GoalRequest.WoodOutput.LOGS, detect("bring planks on the wood run").woodOutput());
		assertEquals(GoalRequest.FoodTarget.MELON, detect("get me melon slices").foodTarget());
		assertEquals(GoalRequest.FoodTarget.GENERIC, detect("get me bread").foodTarget());
	}

	@Test
	void directivesAndGoalIdsParseWithDefaultsAndClamping() {
		GoalRequest wood = directive("{\"goal\":\"get_wood\",\"amount\":6,\"output\":\"oak_logs\"}");
		assertEquals(GoalType.GET_WOOD, wood.type());
		assertEquals(6, wood.amount());
		assertEquals(GoalRequest.WoodOutput.LOGS, wood.woodOutput());
		assertEquals("directive", wood.source());
		// type and name are accepted in place of goal, and count in place of amount; "torch-path"
		// and "Torch Path" both match TORCH_PATH.
		assertEquals(GoalType.TORCH_PATH, directive("{\"type\":\"torch-path\",\"count\":3}").type());
		assertEquals(3, directive("{\"name\":\"Torch Path\",\"count\":3}").amount());
		// 0 is clamped up to 1, and 1000 below is clamped down to 256.
		assertEquals(1, directive("{\"goal\":\"get_torches\",\"amount\":0}").amount());
		assertEquals(256, directive("{\"goal\":\"get_torches\",\"amount\":1000}").amount());
		// The first amount key holding a value decides; an unreadable one gives the goal's default.
		assertEquals(16, directive("{\"goal\":\"get_torches\",\"amount\":\"x\",\"count\":5}").amount());
		// A namespaced item id picks the matching food target.
		assertEquals(GoalRequest.FoodTarget.MELON, directive("{\"goal\":\"get_food\",\"food\":\"minecraft:melon_slice\"}").foodTarget());
		// A bare id with a "plan" prefix and no amount gets the wood run default of 8.
		GoalRequest bare = directive("plan wood-run");
		assertEquals(GoalType.WOOD_RUN, bare.type());
		assertEquals(8, bare.amount());
		// A bare get_logs needs no JSON and yields LOGS output.
		assertEquals(GoalRequest.WoodOutput.LOGS, directive("get_logs").woodOutput());
		// Rejected inputs: empty text, truncated JSON, a JSON array, an unknown goal, JSON with no
		// goal key, and recover_death_drops in both bare and JSON form.
		for (String bad : new String[] {"", "{\"goal\":", "[\"get_wood\"]", "{\"goal\":\"dance\"}", "{\"amount\":4}",
				"recover_death_drops", "{\"goal\":\"recover_death_drops\"}"}) {
			assertTrue(GoalPlanner.parseDirective(bad).isEmpty(), bad);
		}
		// parse trims, ignores case, accepts aliases such as "planks" for wood and "go fishing"
		// for FISH, drops a "plan" prefix, reads hyphens, and returns empty for null.
		assertEquals(Optional.of(GoalType.GET_WOOD), GoalType.parse(" GET PLANKS "));
		assertEquals(Optional.of(GoalType.TEND_LIVESTOCK), GoalType.parse("Plan Tend-Livestock"));
		assertEquals(Optional.of(GoalType.FISH), GoalType.parse("go fishing"));
		assertTrue(GoalType.parse(null).isEmpty());
	}
}
