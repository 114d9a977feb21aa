/*
 * Runs planner goals to completion on the host's prebuilt world, with one bonded host shared by
 * seven tests in @Order order. Each test relies on what earlier ones left behind: items handed
 * over or made, the chest at 3 64 -3 and the furnace at 4 64 -3, the remembered farm and base, and
 * where the player stands. ask sends a chat line through /corecompaion ask, and until ticks the
 * host until the expected text shows in chat or in the goal executor's status, or until a goal it
 * started has ended. count, playerCount and kept sum inventories and ground drops by item id, so
 * results can be checked as numbers.
 */
package com.rentaren.corecompaion.planner;

import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.ollama.CompanionSpeechThrottle;
import net.minecraft.class_10730;
import net.minecraft.class_1263;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Planner goals started from the host by chat phrase or COMPANION_PLAN directive, run to their end on the laid-out world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlannerGoalsTest {
	/**
	 * Static, so one world and one companion are reused across the ordered tests.
	 */
	@TempDir
	static Path dir;
	static HostHarness harness;

	@BeforeAll
	static void start() {
		harness = HostHarness.startBonded(dir, Map.of());
		// The world's zombie wakes at night, and these goals run for many in-game days: it would keep interrupting them.
		harness.host.world().method_8390(host.HostMobs.Zombie.class, new class_238(-60, 0, -60, 60, 100, 60), z -> true)
				.forEach(class_1297::method_31472);
	}

	@AfterAll
	static void stop() {
		harness.stop();
	}

	private static CompanionEntity nova() {
		// orElseThrow fails at once if the manager holds no companion for the player.
		return CompanionManager.getFor(harness.host.player()).orElseThrow();
	}

	private static String ask(String message, String expect) {
		return until("/corecompaion ask " + message, expect);
	}

	/** Types the line, then ticks until the text (chat or planner status) shows up or a goal it started ends. */
	private static String until(String line, String expect) {
		StringBuilder out = new StringBuilder();
		// The status from before typing lets the loop tell a goal that this line started and
		// finished from an executor that was already idle.
		String before = nova().getGoalTaskExecutor().status();
		long end = System.currentTimeMillis() + 60_000;
		String typed = line;
		while (System.currentTimeMillis() < end) {
			boolean refused = false;
			for (String seen : harness.type(line)) {
				// A line ending in "is still thinking." marks this round's ask as refused.
				refused |= seen.endsWith("is still thinking.");
				// HUD and action-bar lines are left out of the collected text.
				if (!seen.startsWith("[hud]") && !seen.startsWith("[action bar]")) {
					out.append(seen).append('\n');
				}
			}
			// The model's 1.5 s (real time) cooldown refuses an ask typed right after the last one: ask again.
			line = refused ? typed : ":tick 20";
			String status = nova().getGoalTaskExecutor().status();
			// Stops on the expected text, or once the status has changed and no goal is running,
			// meaning a goal ran and ended; the assert below then reports everything seen.
			if ((out + status).contains(expect) || !status.equals(before) && !nova().getGoalTaskExecutor().isRunning()) {
				break;
			}
		}
		// The status is appended so that planner messages such as "Last plan: ..." can match.
		String all = out + nova().getGoalTaskExecutor().status();
		assertTrue(all.contains(expect), all);
		return all;
	}

	private static void give(String id, int count) {
		harness.handOver(id, count);
	}

	/**
	 * Sums stack sizes over every slot whose item id matches, so split stacks add up.
	 */
	private static int count(class_1263 inventory, String id) {
		int total = 0;
		for (int slot = 0; slot < inventory.method_5439(); slot++) {
			if (PlannerInventory.itemId(inventory.method_5438(slot)).equals(id)) {
				total += inventory.method_5438(slot).method_7947();
			}
		}
		return total;
	}

	private static int playerCount(String id) {
		return count(harness.host.player().method_31548(), id);
	}

	/** Moves the player and waits until she has followed. */
	private static void moveTo(int x, int z) {
		harness.type(":tp " + x + " 64 " + z);
		// Ends after 60 rounds of 20 ticks, or once method_5858 to the player drops to 16 or less.
		for (int i = 0; i < 60 && nova().method_5858(harness.host.player()) > 16; i++) {
			harness.type(":tick 20");
		}
	}

	private static String block(int x, int y, int z) {
		// Returns the registry id of the block at the position, for example "minecraft:wheat".
		return class_7923.field_41175.method_10221(harness.host.world().method_8320(new class_2338(x, y, z)).method_26204()).toString();
	}

	@Test
	@Order(1)
	void goalsThatAreNotReadySayWhy() {
		// The chest at 3 64 -3, used again by later tests, blocks the shelter here.
		ask("build a shelter please", "I cannot build the tiny house shelter here: Something is in the way at 3 64 -3 (minecraft:chest).");
		ask("light up the area please", "I need torches to light the area. Ask me to get torches first.");
		ask("smelt my ores please", "I don't have any raw iron, copper, or gold to smelt.");
		give("minecraft:raw_iron", 2);
		ask("smelt my ores please", "I don't have any coal or charcoal to fuel the furnace.");
		// The handed-over raw iron sits in her backpack, and the refused smelt used none of it.
		assertEquals(2, count(nova().getBackpackInventory(), "minecraft:raw_iron"));
		ask("restock the base please", "I do not know a remembered base yet. Use /corecompaion remember base first.");
		ask("bring me some melon please", "I could not find any melons nearby to cut.");
		ask("prepare mining supplies for the trip", "I have no torches (or coal and sticks for them) or food to pack.");
	}

	@Test
	@Order(2)
	void woodAndOreGoalsHandOverLogsSmeltIngotsAndMakeTorches() {
		// Four logs are asked for but six come back, and the player holds all six.
		ask("get me 4 logs", "Here you go: 6 logs.");
		assertEquals(6, playerCount("minecraft:oak_log"));
		// No request verb: the model answers with a COMPANION_PLAN directive.
		assertTrue(ask("wood run 3", "Wood run done. I brought 3 logs.").contains("Companion plan: Started planner goal: wood run for 3 logs."));
		ask("mine coal and iron on the mining expedition", "Mining sweep done: 3 coal and 3 raw iron, in my pack.");
		harness.type("/corecompaion recall"); // back from the ore mound, within reach of the furnace
		// A smoker nearer to her than the furnace cannot smelt ore.
		harness.type(":give minecraft:smoker 1");
		harness.type(":look 1 63 -2");
		harness.type(":use block");
		ask("smelt my ores please", "Last plan: Finished smelt ores.");
		// Five ingots: the three raw iron from the mining sweep plus the two handed over earlier.
		assertEquals(5, count(nova().getBackpackInventory(), "minecraft:iron_ingot"));
		ask("get me 8 torches", "I could only get 8 torches, here you go.");
		// The player ends with exactly the 8 torches asked for.
		assertEquals(8, playerCount("minecraft:torch"));
		// Planks left burning in the furnace stay there, and she keeps her coal (the host opens no furnace screen, so
		// they are put in its fuel slot here).
		give("minecraft:raw_iron", 1);
		give("minecraft:coal", 1);
		class_1263 furnace = (class_1263) harness.host.world().method_8321(new class_2338(4, 64, -3));
		// Slot 1 gets the 8 items that are counted as oak_planks at the end.
		furnace.method_5447(1, new class_1799(class_1802.field_8118, 8));
		ask("smelt my ores please", "Last plan: Finished smelt ores.");
		// Ingots go from 5 to 6, and the single coal handed over is still in her pack.
		assertEquals(6, count(nova().getBackpackInventory(), "minecraft:iron_ingot"));
		assertEquals(1, count(nova().getBackpackInventory(), "minecraft:coal"));
		assertEquals(8, count(furnace, "minecraft:oak_planks"));
	}

	@Test
	@Order(3)
	void farmGoalsHarvestReplantStashAndBakeBread() {
		class_1263 chest = (class_1263) harness.host.world().method_8321(new class_2338(3, 64, -3));
		// Nine wheat are handed over; the player ends with 4 bread, one more than asked for.
		give("minecraft:wheat", 9);
		ask("get me 3 bread", "Here you go: 4 food.");
		assertEquals(4, playerCount("minecraft:bread"));
		ask("harvest 8 crops", "I harvested and replanted the crops around here.");
		// Wheat stands again at 4 64 10 after the harvest, showing that the replant happened.
		assertEquals("minecraft:wheat", block(4, 64, 10));
		ask("harvest 8 crops and stash them", "Crops are harvested and replanted, and I stashed what I carried.");
		// Stashed crops go to the chest at 3 64 -3, which must hold at least 8 wheat.
		assertTrue(count(chest, "minecraft:wheat") >= 8, () -> "wheat in the chest: " + count(chest, "minecraft:wheat"));
		// The farm is remembered at the player's position, so the next goal can find it.
		harness.type("/corecompaion remember farm");
		ask("tend the farm at home", "I finished tending the remembered farm.");
	}

	@Test
	@Order(4)
	void baseGoalsGoHomeStashLightAndPatrol() {
		class_1263 chest = (class_1263) harness.host.world().method_8321(new class_2338(3, 64, -3));
		// The base is remembered at the player's position; the restock and return goals below use
		// it.
		harness.type("/corecompaion remember base");
		give("minecraft:cobblestone", 5);
		ask("restock the base please", "I restocked the base storage with what I was carrying.");
		// All 5 cobblestone end up in the chest.
		assertEquals(5, count(chest, "minecraft:cobblestone"));
		give("minecraft:cobblestone", 2);
		assertTrue(ask("return and deposit", "I returned and deposited what I could.").contains("Companion plan: Started planner goal: return home"));
		give("minecraft:torch", 8);
		ask("maintain the base", "Base chores done: inventory sorted and the base lit.");
		// Every carried torch was placed while lighting the base.
		assertEquals(0, count(nova().getBackpackInventory(), "minecraft:torch"));
		ask("patrol the base", "Patrol done. The base looks clear.");
	}

	@Test
	@Order(5)
	void buildGoalsPutUpAShelterACampAndATorchPathFromCarriedItems() {
		// Each build moves to a clear spot first, and moveTo waits there for her.
		moveTo(-25, -21);
		give("minecraft:oak_log", 12);
		give("minecraft:oak_planks", 56);
		// The 12 logs and 56 planks cover everything except one torch, which the reply names.
		ask("build a shelter please", "I need more materials for the tiny house shelter: 1 torch.");
		give("minecraft:torch", 1);
		ask("build a shelter please", "The shelter is built. Come on in!");
		// The house is placed near the player, with a log at -25 64 -24.
		assertEquals("minecraft:oak_log", block(-25, 64, -24));
		moveTo(-21, 5);
		for (String id : new String[] {"minecraft:crafting_table", "minecraft:furnace", "minecraft:chest", "minecraft:red_bed"}) {
			give(id, 1);
		}
		// All four items are there, but the camp is 3 torches short.
		ask("make camp", "I need more materials for the camp (crafting table, furnace, chest, torches and a bed): 3 torch.");
		give("minecraft:torch", 11);
		ask("make camp", "Camp is set up: crafting table, furnace, chest, torches and a bed.");
		// The crafting table lands at -21 64 -2, seven blocks along z from the player at -21 5.
		assertEquals("minecraft:crafting_table", block(-21, 64, -2));
		moveTo(-21, 12);
		ask("place torches along the path", "I finished placing the torch path.");
		// Of the 11 torches, the camp used the 3 it was short, so the path uses the other 8 and
		// none are left.
		assertEquals(0, count(nova().getBackpackInventory(), "minecraft:torch"));
	}

	@Test
	@Order(6)
	void animalFishingAndToolkitGoalsUseWhatSheCarries() {
		// The first class_10730 entity in the world is the animal walked to.
		class_1297 cow = harness.host.world().entities().stream().filter(entity -> entity instanceof class_10730).findFirst().orElseThrow();
		moveTo((int) Math.floor(cow.method_23317()), (int) Math.floor(cow.method_23321()));
		give("minecraft:bucket", 1);
		give("minecraft:wheat", 2);
		ask("tend the animals please", "Last plan: Finished tend livestock.");
		// The bucket handed over comes back as one milk bucket.
		assertEquals(1, count(nova().getBackpackInventory(), "minecraft:milk_bucket"));
		moveTo(7, 8);
		ask("go fishing please", "Planner: catch 3 fish");
		// Her catch is no gift from the player: no thanks follow, even with the speech throttle kept free.
		String fished = "";
		// Ticks one at a time for up to 60 s and stops early on a thanks line; once no goal runs,
		// the deadline moves to 2 s later so trailing lines are still seen.
		for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end && !fished.contains("into my backpack"); ) {
			// Clearing the throttle every tick means the throttle cannot be what holds a thanks
			// line back.
			CompanionSpeechThrottle.clearForPlayer(harness.host.player().method_5667());
			fished += HostHarness.joined(harness.type(":tick 1"));
			end = nova().getGoalTaskExecutor().isRunning() ? end : Math.min(end, System.currentTimeMillis() + 2_000);
		}
		assertTrue(fished.contains("I caught 3 fish. They're in my pack."), fished);
		assertFalse(fished.contains("into my backpack"), fished);
		give("minecraft:oak_log", 2);
		give("minecraft:coal", 4);
		give("minecraft:bread", 3);
		// She is handed 2 logs, 4 coal and 3 bread before the kit is made, and the player must
		// receive one wooden pickaxe.
		ask("prepare my toolkit", "Toolkit ready. I gave you a pickaxe too.");
		assertEquals(1, playerCount("minecraft:wooden_pickaxe"));
	}

	@Test
	@Order(7)
	void whenTheOwnerDiesSheBringsBackTheDroppedItems() {
		moveTo(-7, 6);
		int ingots = playerCount("minecraft:iron_ingot");
		harness.type(":give minecraft:iron_ingot 5");
		// A full inventory drops; back from the respawn with a new stack, the player has no room for all of it.
		for (int i = 0; i < 36; i++) {
			harness.type(":give minecraft:dirt 64");
		}
		// Damage of 1000 kills the player, dropping everything, so no ingots are left on the
		// player.
		harness.type(":hurt generic 1000");
		assertEquals(0, playerCount("minecraft:iron_ingot"));
		// The new stack after the respawn takes a slot, leaving too little room for everything she
		// brings back.
		harness.type(":give minecraft:dirt 64");
		until(":tick 1", "Last plan: Finished recover dropped items.");
		assertEquals(ingots + 5, kept("minecraft:iron_ingot"));
		// 37 stacks of 64 (the 36 from before the death plus one after) must all be found among
		// the player, her pack and the ground.
		assertEquals(37 * 64, kept("minecraft:dirt"));
	}

	/** What the player holds, she carries and lies on the ground. */
	private static int kept(String id) {
		// Adds the player's slots, her backpack, and item entities lying in the same box that the
		// zombie search used.
		return playerCount(id) + count(nova().getBackpackInventory(), id) + harness.host.world().method_8390(class_1542.class, new class_238(-60, 0, -60, 60, 100, 60), drop -> true).stream()
				.filter(drop -> PlannerInventory.itemId(drop.method_6983()).equals(id)).mapToInt(drop -> drop.method_6983().method_7947()).sum();
	}
}
