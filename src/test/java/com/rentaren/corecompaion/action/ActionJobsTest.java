/*
 * Drives the companion's action commands through the shared bonded host and checks the chat
 * replies for status, the queue, remembered places, modes, inventory intents, movement and
 * routines. The last test calls CompanionActionService.execute directly to check how it rejects
 * bad action strings. Lines go through say, which adds `/corecompaion action ` and joins the
 * replies, or through the base class's expect, which keeps ticking until a reply fragment shows
 * up. The base class stops and recalls the companion before each test, and all tests run on one
 * host in method-name order. State left by an earlier test, such as a remembered base, is still
 * there for later ones.
 */
package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.HostHarness;
import net.minecraft.class_1263;
import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_2338;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Action commands typed in the host (one bonded companion for the class), and the rules of action command strings. */
class ActionJobsTest extends BondedHostTest {
	/**
	 * A tick step of 1 makes expect advance the world one tick per call, so it stops on the first
	 * tick whose replies hold the fragment.
	 */
	ActionJobsTest() {
		super("action-jobs", 1);
	}

	/**
	 * Returns every line the host printed for the command as one joined string, so has can search
	 * all of them at once.
	 */
	private String say(String action) {
		return HostHarness.joined(h.type("/corecompaion action " + action));
	}

	/**
	 * Counts through the mod's own counting helper, with a predicate that matches the given item.
	 */
	private static int count(class_1263 inventory, class_1792 item) {
		return CompanionInventoryIntentService.count(inventory, s -> s.method_31574(item));
	}

	@Test
	void actionInfoAndQueue() {
		has(say("status"), "Nova: Idle.");
		has(say("commands"), "build_template <template> <x> <y> <z> [direction]");
		has(say("backend"), "Path backend: navigation");
		// The goto becomes the current action, so the queued entries wait behind it; that is why
		// queue status shows `Now: Walking to 12 64 12` above the numbered list.
		say("goto 12 64 12");
		has(say("queue harvest 2"), "`harvest 2` (1 in queue).");
		has(say("queue explore 8"), "(2 in queue)");
		String status = say("queue status");
		assertTrue(status.contains("Now: Walking to 12 64 12") && status.contains("1. harvest 2\n2. explore 8"), status);
		// An unknown action is refused when it is queued, so the queue stays at 2 entries for the
		// clear below.
		has(say("queue flyaway"), "Unknown companion action `flyaway`");
		has(say("queue clear"), "Cleared 2 queued actions.");
		has(say("queue"), "Her action queue is empty.");
		// `bogus` matches no subcommand, so the reply comes from the command parser and not from
		// the action service.
		has(say("bogus"), "Incorrect argument for command");
	}

	@Test
	void inventoryIntent() {
		has(say("inventory_intent protect minecraft:diamond"), "She will keep minecraft:diamond");
		// A bare item name is resolved to its minecraft: id in the reply.
		has(say("inventory_intent throwaway dirt"), "treat minecraft:dirt as throwaway");
		has(say("inventory_intent status"), "protected: minecraft:diamond; throwaway: minecraft:dirt.");
		has(say("inventory_intent unprotect minecraft:diamond"), "Removed the intent for minecraft:diamond.");
		has(say("inventory_intent throwaway notanitem"), "Unknown item id `notanitem`.");
		has(say("inventory_intent clear"), "Cleared all inventory intents.");
		// A bare inventory_intent reports status, which after the clear lists none for both kinds.
		has(say("inventory_intent"), "protected: none; throwaway: none.");
	}

	@Test
	void combatAndCareModes() {
		// Mode values are checked by the command grammar, so `berserk` gets the parser's error
		// rather than a mode reply.
		has(say("combat_mode assist"), "combat mode set to assist");
		has(say("combat_mode"), "combat mode: assist");
		has(say("care_mode guard"), "care mode set to guard");
		has(say("care_mode"), "care mode: guard");
		has(say("combat_mode berserk"), "Incorrect argument for command");
		// The modes are set to defend and balanced because the same companion is used by the later
		// tests in this class.
		say("combat_mode defend");
		say("care_mode balanced");
	}

	@Test
	void places() {
		// Places are saved at the player's position, so the player is teleported before each
		// remember_location.
		h.type(":tp 7 64 8");
		has(say("remember_location farm field"), "remembered farm `field` at 7 64 8");
		h.type(":tp 0 64 0");
		// Without a name the base is stored as `base`, which go_home uses below.
		has(say("remember_location base"), "remembered base `base` at 0 64 0");
		has(say("locations farm"), "- field (farm) at 7 64 8 in minecraft:overworld");
		has(say("locations"), "- base (base) at 0 64 0");
		// expect returns the whole transcript, so has can also check the first reply, sent before
		// the walk ended; the next line then compares her block position to the target against a
		// limit of 5.0.
		has(expect("/corecompaion action go_farm field", "Nova: Arrived at 7 64 8.", 400), "heading to the farm `field` at 7 64 8");
		assertTrue(nova.method_24515().method_10262(new class_2338(7, 64, 8)) <= 5.0, nova.method_24515().toString());
		expect("/corecompaion action go_home", "heading to the base `base` at 0 64 0", 400);
		has(say("goto_memory nowhere"), "No remembered place called `nowhere`.");
		// Two calls check two fragments of the same reply: the opening wording and the spot near
		// 24 24 in the host's world.
		has(say("locate_village"), "The nearest village is about");
		has(say("locate_village"), "near 24 24.");
	}

	@Test
	void movement() {
		expect("/corecompaion action goto 10 64 10", "Nova: Arrived at 10 64 10.", 400);
		assertTrue(nova.method_24515().method_10262(new class_2338(10, 64, 10)) <= 5.0, nova.method_24515().toString());
		// Y 500 is refused by the action with a world-bounds message.
		has(say("goto 0 500 0"), "0 500 0 is outside the world.");
		// Each check pairs the reply with the entity's staying flag: stay sets it and follow
		// clears it.
		assertTrue(say("stay").contains("Nova will stay here.") && nova.isStaying());
		assertTrue(say("follow 3").contains("follow you at about 3 blocks") && !nova.isStaying());
		has(say("status"), "Following (3 blocks)");
		// The grammar caps follow at 24, so 30 fails in the parser; execute has its own wording
		// for the same rule, checked in commandStringRules.
		has(say("follow 30"), "Integer must not be more than 24, found 30");
		has(say("surface"), "Nova is already under open sky.");
		has(say("stop"), "Nova stopped.");
		// With only two coordinates the goto node is incomplete, so the dispatcher's generic error
		// comes back.
		has(say("goto 1 2"), "Unknown or incomplete command");
	}

	@Test
	void queuedFollowKeepsTheQueue() {
		// A harvest queued after a follow still runs, and once it is done status shows the follow
		// at 5 blocks again.
		say("goto 6 64 6");
		say("queue follow 5");
		say("queue harvest 1");
		// `:tick 1` only starts the wait; expect then ticks up to 600 times until the harvest
		// reply appears.
		expect(":tick 1", "Nova: Harvested 1 crops", 600);
		has(say("status"), "Following (5 blocks)");
	}

	@Test
	void refusedStartWhileBusy() {
		// While she walks, sleep_routine is refused because it is day, and the walk carries on, as
		// status shows.
		say("goto 12 64 12");
		has(say("sleep_routine"), "It isn't night yet");
		has(say("status"), "Nova: Walking to 12 64 12.");
	}

	@Test
	void routinesAndItems() {
		class_1263 backpack = nova.getBackpackInventory();
		// The container at 3 64 -3 is part of the host's world and is read as the same inventory
		// type that count takes; the deposit below fills it.
		class_1263 chest = (class_1263) h.host.world().method_8321(new class_2338(3, 64, -3));
		has(say("sleep_routine"), "It isn't night yet");
		// Night is forced with the host's `:time` command so the routine can start; 200 ticks
		// later status shows her asleep.
		h.type(":time night");
		expect("/corecompaion action sleep_routine", "Nova is heading to bed.", 400);
		h.type(":tick 200");
		has(say("status"), "Sleeping");
		// Switching to day ends the sleep and sends the morning reply.
		expect(":time day", "Nova: Slept until morning.", 100);

		// The logs: 5 handed over, 2 given to the player, 1 dropped and 1 picked up again leaves 3
		// in the backpack, and all 3 are then deposited.
		h.handOver("minecraft:oak_log", 5);
		h.handOver("minecraft:cobblestone", 3);
		say("inventory_intent throwaway cobblestone");
		// With cobblestone marked throwaway, sorting tosses the 3 handed over, and the count check
		// after it expects 0.
		has(say("sort_inventory"), "and tossed 3 throwaway items.");
		assertEquals(0, count(backpack, class_1802.field_20412));
		expect("/corecompaion action give_item oak_log 2", "Nova: Gave you 2 oak log.", 300);
		assertEquals(2, count(h.host.player().method_31548(), class_1802.field_8583));
		has(say("give_item bogus_item"), "Unknown item id `bogus_item`.");
		has(say("drop_item oak_log 1"), "Nova dropped 1 oak log.");
		expect("/corecompaion action collect_items 5 8", "Collected 1 items", 300);
		assertEquals(3, count(backpack, class_1802.field_8583));
		expect("/corecompaion action deposit_items oak_log 8", "Nova: Deposited 3 oak log into the container at 3 64 -3.", 400);
		assertEquals(3, count(chest, class_1802.field_8583));
		has(say("deposit_items zzz"), "Unknown item id `zzz`.");

		h.handOver("minecraft:bread", 2);
		// Of the 2 bread handed over, one is eaten within the next 100 ticks, leaving a count of
		// 1.
		has(say("eat bread"), "Nova is eating minecraft:bread.");
		h.type(":tick 100");
		assertEquals(1, count(backpack, class_1802.field_8229));
		has(say("eat stone_sword"), "is not carrying edible `minecraft:stone_sword`.");
	}

	/** CompanionActionService.execute: the checks every action string passes before it starts. */
	@Test
	void commandStringRules() {
		// These calls skip the command tree and go straight to execute, so range and number errors
		// come in the service's own wording.
		var p = h.host.player();
		Map<String, String> failures = Map.of(
				" ", "Say which action to run",
				"flyaway", "Unknown companion action `flyaway`",
				"goto 1 2", "Missing arguments. Usage: goto <x> <y> <z>.",
				"follow 99", "The distance must be between 1 and 24, not 99.",
				"harvest two", "The amount `two` is not a whole number.",
				"mine", "Usage: mine <block|#tag> [amount] [radius].",
				"mine unobtainium", "Unknown block `unobtainium`.",
				"place zzz 1 64 1", "`zzz` is not a block she can place.",
				"build_line dirt 1 64 1 sideways 2", "Unknown direction `sideways`",
				"build_template camp 1 64 1 up", "Structures extend north, south, east or west, not up.");
		// Every entry must fail and its message must contain the expected text; Map.of keeps no
		// order, so each case stands alone.
		failures.forEach((command, message) -> {
			CompanionActionService.Result result = CompanionActionService.execute(p, command);
			assertFalse(result.success(), command);
			assertTrue(result.message().contains(message), command + " -> " + result.message());
		});
		// A null player is refused before the action string is read.
		assertEquals("Only a player can direct a companion.", CompanionActionService.execute(null, "stay").message());
		assertTrue(CompanionActionService.status(null).message().startsWith("No active companion found."));
		// Free wording with a leading `please` and the amount before the block still becomes a
		// mine of 2 stone.
		CompanionActionService.Result natural = CompanionActionService.execute(p, "please mine 2 stone");
		assertTrue(natural.success() && natural.message().equals("Nova is mining 2 stone."), natural.message());
		// Case is ignored, and status reports the mine just started at 0 of 2.
		assertTrue(CompanionActionService.execute(p, "STATUS").message().startsWith("Nova: Mining stone (0/2)"));
	}
}
