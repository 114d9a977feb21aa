/*
 * Runs the companion's world-changing actions in the shared bonded host and checks the blocks and
 * backpack counts they leave behind. These cover mining, harvesting and replanting, exploring,
 * fighting a spawned zombie, placing single blocks, lines and templates, and the `debug baritone`
 * tests on the navigation backend. The last two tests call the template loader, the chat catalog
 * and the reply parser directly. Commands are typed in full through say, or through the base
 * class's expect, which ticks 5 at a time here until a reply fragment appears, so each wait limit
 * is a tick budget. Tests share one world in method-name order, so blocks placed or mined by one
 * test remain for the next.
 */
package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.HostHarness;
import host.HostMobs;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2302;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Mining, harvesting, fighting, building and `debug baritone` typed in the host change its laid-out world; templates' validation. */
class ActionWorldWorkTest extends BondedHostTest {
	ActionWorldWorkTest() {
		// A step of 5 lets the long jobs below, with budgets up to 2000 ticks, finish in fewer
		// harness calls; expect may run up to 4 ticks past the reply.
		super("action-world", 5);
	}

	/**
	 * Unlike ActionJobsTest.say, this types the line as given, so each call spells out the full
	 * command.
	 */
	private String say(String line) {
		return HostHarness.joined(h.type(line));
	}

	/**
	 * Returns the block at x, y, z in the host's overworld, used to check what a job changed.
	 */
	private class_2248 block(int x, int y, int z) {
		return h.host.world().method_8320(new class_2338(x, y, z)).method_26204();
	}

	/**
	 * Counts the item in her backpack with the mod's counting helper.
	 */
	private int carried(class_1792 item) {
		return CompanionInventoryIntentService.count(nova.getBackpackInventory(), s -> s.method_31574(item));
	}

	/**
	 * Puts a stack straight into her backpack through the mod's store helper, with no player
	 * hand-over.
	 */
	private void give(class_1792 item, int count) {
		CompanionInventoryIntentService.store(nova, new class_1799(item, count));
	}

	@Test
	void worldWork() {
		// 1200 ticks are allowed for finding and breaking two ores; has also checks the start
		// reply in the same transcript.
		has(expect("/corecompaion action mine coal 2", "Nova: Mined 2 coal ores.", 1200), "Nova is mining 2 coal ores.");
		assertEquals(2, carried(class_1802.field_8713));
		// Counts blocks of the checked kind in the box from -16 64 -14 to -12 65 -10 and expects
		// exactly one of them after the mine job.
		int ores = 0;
		for (class_2338 pos : class_2338.method_10097(new class_2338(-16, 64, -14), new class_2338(-12, 65, -10))) {
			ores += block(pos.method_10263(), pos.method_10264(), pos.method_10260()) == class_2246.field_10418 ? 1 : 0;
		}
		assertEquals(1, ores);

		h.type("/corecompaion recall");
		// Harvest must also replant: 3 crops taken and 3 replanted.
		expect("/corecompaion action harvest 3", "Nova: Harvested 3 crops and replanted 3.", 1200);
		assertTrue(carried(class_1802.field_8861) >= 3);
		// Counts the field positions from 4 64 10 to 10 64 11 whose crop property reads 0 and
		// expects 3, one for each replanted crop.
		int young = 0;
		for (class_2338 pos : class_2338.method_10097(new class_2338(4, 64, 10), new class_2338(10, 64, 11))) {
			young += h.host.world().method_8320(pos).method_11654(class_2302.field_10835) == 0 ? 1 : 0;
		}
		assertEquals(3, young);

		// The 2 wheat mined within radius 16 leave 2 empty farmland spots; the first replant fills
		// both, so the second finds none within 16 blocks.
		expect("/corecompaion action mine minecraft:wheat 2 16", "Nova: Mined 2 wheat.", 1200);
		expect("/corecompaion action replant 2", "Nova: Replanted 2 crops.", 1200);
		expect("/corecompaion action replant 2", "Nova: I found no empty farmland within 16 blocks.", 1200);
		// Stops are picked at random; one on a treetop may be out of reach.
		expect("/corecompaion action explore 8 2", " of 2 spots within 8 blocks.", 1200);
		has(say("/corecompaion action mine unobtainium"), "Unknown block `unobtainium`.");
		// The grammar sets a minimum explore radius of 4.
		has(say("/corecompaion action explore 2"), "Integer must not be less than 4, found 2");
	}

	@Test
	void combat() {
		// A host zombie is created, moved to 6.5 64 6.5 and added to the world, giving the attack
		// a known target that is checked after the job.
		HostMobs.Zombie zombie = HostMobs.ZOMBIE.method_5883(h.host.world());
		zombie.method_5808(6.5, 64, 6.5, 0, 0);
		zombie.method_6033(4.0F);
		h.host.world().method_8649(zombie);
		has(expect("/corecompaion action attack_hostiles 1 16", "Nova: Defeated 1 hostile.", 1200), "Nova is going after hostile mobs.");
		assertFalse(zombie.method_5805());
		// With the zombie gone, a second sweep at radius 8 finds nothing and says so.
		expect("/corecompaion action attack_hostiles 1 8", "Nova: There are no hostile mobs within 8 blocks.", 200);
		has(say("/corecompaion action defend 8"), "Nova is guarding you (8 blocks).");
		// A guard started by defend is reported by status with a defeat count that starts at 0.
		has(say("/corecompaion action status"), "Nova: Guarding (0 defeated)");
		// The grammar caps defend's radius at 32.
		has(say("/corecompaion action defend 40"), "Integer must not be more than 32, found 40");
	}

	@Test
	void building() {
		// Four of the item are given: one for the single place and three for the east line of
		// length 3.
		give(class_1802.field_8583, 4);
		expect("/corecompaion action place oak_log 2 64 2", "Nova: Placed 1 blocks", 400);
		assertEquals(class_2246.field_10431, block(2, 64, 2));
		// The line of 3 from 5 64 5 going east covers x 5, 6 and 7, which the loop checks.
		expect("/corecompaion action build_line oak_log 5 64 5 east 3", "Nova: Placed 3 blocks for oak log line.", 600);
		for (int x = 5; x < 8; x++) {
			assertEquals(class_2246.field_10431, block(x, 64, 5));
		}
		// She carries no dirt, so the line stops after 0 placed and reports running out.
		expect("/corecompaion action build_line dirt 5 64 7 east 2", "I ran out of dirt after placing 0 blocks.", 200);
		has(say("/corecompaion action place zzz 2 64 3"), "`zzz` is not a block she can place.");

		has(say("/corecompaion action structures"), "camp - Starter Camp: 5x1x5, 7 blocks; needs 3 torch, 1 any beds");
		// The host's chest at 3 64 -3 blocks the camp site, and the preview names it.
		String blocked = say("/corecompaion action preview_template camp 3 64 -3 north");
		assertTrue(blocked.contains("Problem: Something is in the way at 3 64 -3 (minecraft:chest)."), blocked);
		// Seven items in all, matching the template's 7 blocks: 3 of one kind and one each of four
		// more.
		give(class_1802.field_8810, 3);
		give(class_1802.field_8789, 1);
		give(class_1802.field_8465, 1);
		give(class_1802.field_8732, 1);
		give(class_1802.field_8106, 1);
		String preview = say("/corecompaion action preview_template camp -6 64 4 north");
		assertTrue(preview.contains("7 blocks, 0 already in place.\nThe site is clear.\nShe carries every block it needs."), preview);
		// The build gets 2000 ticks; the checks after it sample four placed positions between z 4
		// and z 0, since north runs toward lower z.
		expect("/corecompaion action build_template camp -6 64 4 north", "Nova: Placed 7 blocks for Building camp.", 2000);
		assertEquals(class_2246.field_10336, block(-6, 64, 4));
		assertEquals(class_2246.field_10069, block(-5, 64, 2));
		assertEquals(class_2246.field_9980, block(-6, 64, 0));
		assertEquals(class_2246.field_10034, block(-4, 64, 0));
		// A second preview counts all 7 already in place, so preview compares the site with the
		// template.
		has(say("/corecompaion action preview_template camp -6 64 4 north"), "7 blocks, 7 already in place.");
		// The build reply only has to name the unknown id; the preview reply below also lists the
		// known templates.
		has(say("/corecompaion action build_template zzz 0 64 0"), "zzz");
		has(say("/corecompaion action preview_template zzz 5 64 5"), "Unknown structure template `zzz`. Known: tiny_house, camp");
	}

	@Test
	void debugBaritone() {
		// Without Baritone installed the backend reports navigation, and the failure log starts
		// empty.
		has(say("/corecompaion debug baritone"), "Backend: navigation (Baritone not installed)");
		has(say("/corecompaion debug baritone failures"), "No recent Baritone actor failures recorded.");
		expect("/corecompaion debug baritone test goto", "Nova: Arrived at", 400);
		// Looking at 8 65 -6 is refused by the mine test as not a nearby block.
		h.type(":look 8 65 -6");
		has(say("/corecompaion debug baritone test mine"), "Look at a nearby block to run the mine parity test.");
		h.type("/corecompaion recall");
		// After a recall, 1 63 -2 is in reach, and mining it adds one to her backpack.
		h.type(":look 1 63 -2");
		expect("/corecompaion debug baritone test mine", "Nova: Mined 1 grass block.", 400);
		assertEquals(1, carried(class_1802.field_8831));
		// The one carried plus 2 given makes the 3 blocks that the build test places.
		give(class_1802.field_8831, 2);
		expect("/corecompaion debug baritone test build", "Nova: Placed 3 blocks for dirt line.", 600);
		// A goal 1000 blocks out is not reached, and that failure is then listed by `debug
		// baritone failures`.
		expect("/corecompaion action goto 1000 64 1000", "found no path to 1000 64 1000", 600);
		has(say("/corecompaion debug baritone failures"), "found no path to 1000 64 1000");
	}

	/** Templates from config/core_compaion/structures are checked as they load; the bad ones are named with their fault. */
	@Test
	void templateValidation() throws Exception {
		Path dir = h.runDir.resolve("config/core_compaion/structures");
		Files.createDirectories(dir);
		// One valid file and five with one fault each: a two-character palette key, a short row, a
		// symbol missing from the palette, an unknown block and a bed facing up.
		Map<String, String> files = Map.of(
				"pad", "{\"palette\": {\"D\": \"minecraft:dirt\"}, \"layers\": [[\"DD\", \"D_\"]]}",
				"badkey", "{\"palette\": {\"DD\": \"minecraft:dirt\"}, \"layers\": [[\"D\"]]}",
				"ragged", "{\"palette\": {\"D\": \"minecraft:dirt\"}, \"layers\": [[\"DD\", \"D\"]]}",
				"stray", "{\"palette\": {\"D\": \"minecraft:dirt\"}, \"layers\": [[\"DQ\"]]}",
				"nosuch", "{\"palette\": {\"X\": \"minecraft:unobtainium\"}, \"layers\": [[\"X\"]]}",
				"upbed", "{\"palette\": {\"B\": {\"block\": \"minecraft:red_bed\", \"facing\": \"up\"}}, \"layers\": [[\"B\"]]}");
		for (Map.Entry<String, String> file : files.entrySet()) {
			Files.writeString(dir.resolve(file.getKey() + ".json"), file.getValue());
		}
		String report = CompanionStructureTemplates.validationReport();
		// pad's `_` is not counted, so its 2x2 layer holds 3 blocks; the built-in camp is reported
		// beside the loaded files.
		for (String line : List.of("camp: ok, 5x1x5, 7 blocks (Starter Camp)", "pad: ok, 2x1x2, 3 blocks (pad)",
				"problem: badkey: palette key `DD` must be one character other than . and _",
				"problem: ragged: layer 0 row `D` is not 2 wide", "problem: stray: layer 0 uses `Q`, which is not in the palette",
				"problem: nosuch: unknown block `minecraft:unobtainium`", "problem: upbed: facing `up` must be north, south, east or west")) {
			has(report, line);
		}
		// Only pad joins the ids, after the built-ins in their order; no faulty file is listed.
		assertEquals(List.of("tiny_house", "camp", "pad"), CompanionStructureTemplates.ids());
		// The loaded pad is usable at once by preview_template.
		has(say("/corecompaion action preview_template pad 20 64 -20 east"), "pad at 20 64 -20 extending east: 3 blocks");
	}

	/** Chat lines the catalog turns into requests, and the hidden directive lines of a model reply. */
	@Test
	void chatAndReplyGrammar() {
		// Words map to ids, `coal` maps to the coal ore tag, an unstated amount becomes 4 and the
		// radius defaults to 24.
		assertEquals(new CompanionActionCatalog.MineRequest("#minecraft:coal_ores", 3, 24), CompanionActionCatalog.parse("Please mine 3 coal.").request());
		assertEquals(new CompanionActionCatalog.MineRequest("minecraft:oak_log", 4, 24), CompanionActionCatalog.parse("could you chop down some oak logs").request());
		assertEquals(new CompanionActionCatalog.MineRequest("minecraft:stone", 2, 24), CompanionActionCatalog.parse("dig up 2 blocks of stone").request());
		// Phrases about home or the farm become requests for the remembered places base and farm.
		assertEquals(new CompanionActionCatalog.GotoMemoryRequest("base"), CompanionActionCatalog.parse("go home").request());
		assertEquals(new CompanionActionCatalog.GotoMemoryRequest("farm"), CompanionActionCatalog.parse("head back to the farm").request());
		// An unnamed snack keeps a null item id; a named food resolves to its id.
		assertEquals(new CompanionActionCatalog.EatRequest(null), CompanionActionCatalog.parse("have a snack").request());
		assertEquals("minecraft:bread", ((CompanionActionCatalog.EatRequest) CompanionActionCatalog.parse("eat some bread").request()).itemId().toString());
		// Number words such as `two` are read, and plural mob names map to an entity id.
		assertEquals(new CompanionActionCatalog.HuntEntityRequest("minecraft:cow", 2, 24), CompanionActionCatalog.parse("hunt two cows").request());
		assertEquals(new CompanionActionCatalog.SleepRoutineRequest(), CompanionActionCatalog.parse("time for bed").request());
		// Each failing line has its own message: unknown block, unknown food, chat that asks for
		// nothing, and blank input.
		Map.of("mine unobtainium", "Unknown block `unobtainium`.", "eat rocks", "Unknown food `rocks`.",
				"what a nice day", "Not an action request.", " ", "Nothing to parse.").forEach((line, message) -> {
			CompanionActionCatalog.ParseResult parsed = CompanionActionCatalog.parse(line);
			assertFalse(parsed.valid(), line);
			assertEquals(message, parsed.message());
		});
		assertEquals("minecraft:grass_block", CompanionActionCatalog.resolveBlockName("minecraft:grass_block"));
		// A plain name ending in `blocks` resolves to the namespaced id; a full id passes
		// unchanged.
		assertEquals("minecraft:dirt", CompanionActionCatalog.resolveBlockName("dirt blocks"));

		// Only the first line stays visible; extract splits every directive line out of the rest.
		CompanionActionParser.ExtractedReply reply = CompanionActionParser.extract("Sure, on it!\n"
				+ "COMPANION_BARITONE: `/corecompaion action mine minecraft:stone 2`; goto 1 64 2.\n[COMPANION_EXPRESSION: happy]\n"
				+ "COMPANION_PLAN: gather wood\nCOMPANION_MOOD: {\"mood\": \"Calm\", \"reason\": \"quiet day\"}\nCOMPANION_GOAL: none\n"
				+ "COMPANION_MEMORY: base home\nCOMPANION_ACTION: harvest 4");
		assertEquals("Sure, on it!", reply.visibleReply());
		// Commands from COMPANION_BARITONE are split on `;`, with backticks, the `/corecompaion
		// action ` prefix and the final period removed, and COMPANION_ACTION's command follows
		// them.
		assertEquals(List.of("mine minecraft:stone 2", "goto 1 64 2", "harvest 4"), reply.commands());
		assertEquals("gather wood", reply.planCommand().orElseThrow());
		assertEquals(com.rentaren.corecompaion.entity.CompanionExpression.HAPPY, reply.expression().orElseThrow());
		// A JSON mood is lower-cased, and a goal of `none` gives an empty string that is present
		// rather than absent.
		assertEquals(new CompanionActionParser.MoodUpdate("calm", "quiet day"), reply.moodUpdate().orElseThrow());
		assertEquals("", reply.goalUpdate().orElseThrow());
		assertEquals("base home", reply.memoryCommand().orElseThrow());
		// The pipe form `mood | reason` is read as well.
		assertEquals(new CompanionActionParser.MoodUpdate("tired", "long walk"), CompanionActionParser.extract("COMPANION_MOOD: tired | long walk").moodUpdate().orElseThrow());
		// A null reply gives empty text, no commands and no social action.
		CompanionActionParser.ExtractedReply plain = CompanionActionParser.extract(null);
		assertTrue(plain.visibleReply().isEmpty() && plain.commands().isEmpty() && plain.socialAction().isEmpty());
	}
}
