/*
 * Drives one bonded companion with cat features through a session in a running world: mining,
 * equipping, taking damage, a night fight, sharing a bed, village sleep, and the lead and hit
 * reactions. One HostHarness is started before the tests and stopped after them. The tests run in
 * @Order sequence because the second uses the state the first leaves behind, including the night
 * that has passed and her reaction gaps. Checks type host commands, advance ticks, and read either
 * the joined output lines or the companion entity itself. Loops that wait for her to speak are
 * bounded by wall-clock deadlines.
 */
package com.rentaren.corecompaion.social;

import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.entity.CompanionExpression;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.class_1268;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** Her life in the world: the world runs, she reacts, fights, equips, cuddles in bed and villagers sleep. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CompanionLifeTest {
	/**
	 * Static, so JUnit makes one temporary directory for the whole class, and the harness uses it
	 * as its game directory.
	 */
	@TempDir
	static Path dir;
	/**
	 * Set in start() before any test runs; both tests and repeatUntil read it.
	 */
	static HostHarness h;

	@BeforeAll
	static void start() {
		h = HostHarness.startBonded(dir, Map.of("catFeatures", true));
	}

	@AfterAll
	static void stop() {
		h.stop();
	}

	/** Her lines keep gaps (ambient lines and her asks take turns too), so the deed is repeated until she speaks of it. */
	static String repeatUntil(Runnable before, String line, String said) {
		String seen = "";
		// Each round runs the deed, types the line, then ticks one at a time for up to 1000 ms
		// waiting for the phrase. Rounds stop once the phrase is seen or 25 seconds have passed.
		// Output from every round is kept, so a failed assertion prints everything she said.
		for (long end = System.currentTimeMillis() + 25000; !seen.contains(said) && System.currentTimeMillis() < end; ) {
			before.run();
			seen += HostHarness.joined(h.type(line)) + HostHarness.joined(h.typeUntil(":tick 1", l -> l.contains(said), 1000));
		}
		return seen;
	}

	@Test
	@Order(1)
	void herDayAndNight() throws InterruptedException {
		class_3222 player = h.host.player();
		CompanionEntity her = CompanionManager.getFor(player).orElseThrow();
		// Looking at the block at 1 63 -2 and then attacking makes the host break it, which gives
		// her something to remark on.
		h.type(":look 1 63 -2");
		String mined = repeatUntil(() -> { }, ":attack", "mining nearby");
		assertTrue(mined.contains("[host] broke minecraft:grass_block at 1 63 -2") && mined.contains("broke some grass block"), mined);

		h.handOver("minecraft:iron_sword", 1);
		h.handOver("minecraft:bread", 16);
		// 120 ticks give her time to take the handed-over items before her main-hand item is
		// checked.
		h.type(":tick 120");
		assertEquals(class_1802.field_8371, her.method_5998(class_1268.field_5808).method_7909());

		String hurt = "";
		for (long end = System.currentTimeMillis() + 25000; !hurt.contains("You just took") && System.currentTimeMillis() < end; ) {
			// Health is reset to 20 before each fall, so the expected message stays fixed: 20 − 3
			// = 17 of 20.
			player.method_6033(20.0F);
			hurt += HostHarness.joined(h.type(":hurt fall 3")) + HostHarness.joined(h.typeUntil(":tick 1", l -> l.contains("You just took"), 1000));
		}
		assertTrue(hurt.contains("[chat] Nova: You just took 3.0 damage and is at 17 of 20 health."), hurt);

		h.type(":time night");
		// Takes the first zombie inside a 120-block-wide box around the origin and moves it close
		// to the pair. It then has up to 60 × 20 = 1200 ticks to be killed.
		host.HostMobs.Zombie zombie = h.host.world().method_8390(host.HostMobs.Zombie.class, new class_238(-60, 0, -60, 60, 100, 60), z -> true).get(0);
		zombie.method_5808(6.5, 64, 6.5, 0, 0);
		for (int i = 0; i < 60 && zombie.method_5805(); i++) h.type(":tick 20");
		assertFalse(zombie.method_5805());
		assertTrue(her.method_5805());

		h.type(":tp -2 64 -4");
		h.type(":look -3 64 -4");
		h.type(":use block");
		// Using the bed block at -3 64 -4 should make her join the player; she has up to 600 ticks
		// to start cuddling.
		for (int i = 0; i < 30 && !her.isBedCuddlingWith(player); i++) h.type(":tick 20");
		assertTrue(her.isBedCuddlingWith(player) && her.method_6113(), her.getActionController().status());
		assertTrue(HostHarness.joined(h.type(":tick 100")).contains("[host] morning: Player got up"));
		// After the morning line, 40 more ticks let her get out of bed before the sleep check.
		h.type(":tick 40");
		assertFalse(her.method_6113());

		h.type(":time night");
		h.type("/corecompaion start village");
		// Village companions are the ones with no owner, searched in the positive quarter around
		// the village.
		List<CompanionEntity> villagers = h.host.world().method_8390(CompanionEntity.class, new class_238(0, 0, 0, 60, 100, 60), c -> c.getOwnerUuid() == null);
		// Placed on the village path: the stand-in's straight-line walking can't climb down from a hut wall.
		for (int i = 0; i < villagers.size(); i++) villagers.get(i).method_5808(22.5 + 3 * i, 64, 24.5, 0, 0);
		// Waits up to 800 ticks for any of them to sleep. If the list is empty, noneMatch stays
		// true, the loop runs to its limit, and the assertion fails.
		for (int i = 0; i < 40 && villagers.stream().noneMatch(CompanionEntity::method_6113); i++) h.type(":tick 20");
		assertTrue(villagers.stream().anyMatch(CompanionEntity::method_6113), "a village companion sleeps at night");
	}

	/** After the night: her reactions keep a 5 s gap. */
	@Test
	@Order(2)
	void shePlaysWithTheLeadAndMindsBeingHit() throws InterruptedException {
		// Runs second and relies on the world, the night and the companion left by herDayAndNight.
		CompanionEntity her = CompanionManager.getFor(h.host.player()).orElseThrow();
		h.handOver("minecraft:lead", 1);
		// Waits up to 5 s for her line about the handed-over lead before she is asked to use it.
		h.typeUntil(":tick 120", l -> l.contains("Lead into"), 5000);
		h.type("/corecompaion playerlead attach");
		// Five seconds of wall-clock time pass her reaction gap. A lead-gift reaction after the
		// release would therefore not be held back, and the check right after it means something.
		Thread.sleep(5000);
		String released = HostHarness.joined(h.type("/corecompaion playerlead release")) + HostHarness.joined(h.typeUntil(":tick 1", l -> l.contains("Lead into"), 3000));
		assertFalse(released.contains("Lead into"), "her own lead coming back is no gift: " + released);
		h.type(":tp 0 64 0");
		h.type("/corecompaion action stay");
		h.type(":look 0 64 2");
		// Before each attack she is put back at the spot the player is looking at, because a hit
		// can knock her out of reach.
		String hit = repeatUntil(() -> her.method_5808(0.5, 64, 2.5, 0, 0), ":attack", "on purpose");
		assertTrue(hit.contains("[host] attacked Nova") && hit.contains("[chat] Nova: You just hit"), hit);
		assertEquals(CompanionExpression.SAD, her.getCatExpression());
	}
}
