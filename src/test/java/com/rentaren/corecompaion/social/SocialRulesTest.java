/*
 * Checks the rule classes behind the social commands directly through their static methods:
 * relationship points and tiers, cooldowns, consent decisions and paired emote locks. Tracker and
 * cooldown tests use fresh random UUIDs, so their entries cannot collide with the player's. The
 * consent and emote tests need the live bonded companion from one HostHarness started for the
 * class. The tests carry no @Order, and the consent test spawns a village that stays in the shared
 * world.
 */
package com.rentaren.corecompaion.social;

import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.affection.AffectionConsentService;
import com.rentaren.corecompaion.affection.AffectionConsentService.AffectionKind;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.emote.EmoteRegistry;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.interaction.InteractionCooldowns;
import com.rentaren.corecompaion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompaion.interaction.InteractionRelationshipTracker.RelationshipMilestone;
import com.rentaren.corecompaion.interaction.PairedEmoteLock;
import com.rentaren.corecompaion.interaction.RelationshipLevel;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The rules the social commands rest on: relationship points and tiers, cooldowns, consent refusals, paired emote locks. */
class SocialRulesTest {
	@TempDir
	static Path dir;
	static HostHarness h;

	@BeforeAll
	static void start() {
		h = HostHarness.startBonded(dir, Map.of());
	}

	@AfterAll
	static void stop() {
		h.stop();
	}

	@Test
	void relationshipPointsCrossTiersOnceAndSeedingNeverLowers() {
		UUID key = UUID.randomUUID();
		// A null key records nothing and returns null.
		assertNull(InteractionRelationshipTracker.recordInteraction(null, "Wave", 1));
		// Nine points stay below acquaintance. The −5 is recorded as +0, so it does not lower the
		// total. The next +1 reaches 10 points and crosses into acquaintance.
		RelationshipMilestone nine = InteractionRelationshipTracker.recordInteraction(key, "Hug", 9);
		assertFalse(nine.levelUp());
		assertEquals(RelationshipLevel.STRANGER, nine.level());
		assertFalse(InteractionRelationshipTracker.recordInteraction(key, "Sulk", -5).levelUp());
		RelationshipMilestone ten = InteractionRelationshipTracker.recordInteraction(key, "Wave", 1);
		assertTrue(ten.levelUp());
		assertEquals(RelationshipLevel.ACQUAINTANCE, ten.level());
		// All three events are counted, and recentEvents lists them newest first.
		var progress = InteractionRelationshipTracker.progress(key, null);
		assertEquals(3, progress.interactionCount());
		assertEquals(RelationshipLevel.FRIEND, progress.nextLevel());
		assertEquals(20, progress.interactionsUntilNext());
		assertEquals(List.of("Wave (+1)", "Sulk (+0)", "Hug (+9)"), progress.recentEvents());
		// Seeding to close and then to friend leaves close, because seeding only raises. Bonded is
		// the top tier, so no next level exists and 50 more points cannot level up.
		InteractionRelationshipTracker.seedAtLeast(key, RelationshipLevel.CLOSE);
		InteractionRelationshipTracker.seedAtLeast(key, RelationshipLevel.FRIEND);
		assertEquals(RelationshipLevel.CLOSE, InteractionRelationshipTracker.getLevel(key));
		InteractionRelationshipTracker.seedAtLeast(key, RelationshipLevel.BONDED);
		assertNull(InteractionRelationshipTracker.progress(key, null).nextLevel());
		assertFalse(InteractionRelationshipTracker.recordInteraction(key, "Kiss", 50).levelUp());
	}

	@Test
	void cooldownsAreReadyAtTheirExpiryTickAndAreNotExtended() {
		UUID player = UUID.randomUUID();
		// A 100-tick cooldown taken at tick 1000 expires at 1100. At 1050 a second consume is
		// refused without extending it, leaving 1100 − 1050 = 50 ticks.
		assertTrue(InteractionCooldowns.consume(player, "hug", 1000, 100));
		assertFalse(InteractionCooldowns.isReady(player, "hug", 1099));
		assertFalse(InteractionCooldowns.consume(player, "hug", 1050, 100));
		assertEquals(50, InteractionCooldowns.remainingTicks(player, "hug", 1050));
		assertTrue(InteractionCooldowns.isReady(player, "hug", 1100));
		// Keys are separate, so wave is ready. A zero-length cooldown is ready in the same tick it
		// was taken, and clearForPlayer drops every key for that player.
		assertTrue(InteractionCooldowns.isReady(player, "wave", 1000));
		assertTrue(InteractionCooldowns.consume(player, "talk", 1000, 0));
		assertTrue(InteractionCooldowns.isReady(player, "talk", 1000));
		InteractionCooldowns.clearForPlayer(player);
		assertEquals(0, InteractionCooldowns.remainingTicks(player, "hug", 1050));
	}

	@Test
	void consentIsRefusedWithHerReason() {
		class_3222 player = h.host.player();
		CompanionEntity her = CompanionManager.getFor(player).orElseThrow();
		// Four cases in order: hug from a healthy owner, kiss at 4 health, hand-holding while she
		// sleeps at the bed position, and a hug asked of an unowned village companion.
		assertEquals("yes: Come here, then.", answer(player, her, AffectionKind.HUG));
		her.method_6033(4.0F);
		assertEquals("no: I'm hurt right now. Not now, please.", answer(player, her, AffectionKind.KISS));
		her.method_6033(20.0F);
		her.method_18403(new class_2338(-3, 64, -4));
		assertEquals("no: Mm... let me sleep.", answer(player, her, AffectionKind.HAND_HOLDING));
		// Wakes her so she is not left asleep for the emote test.
		her.method_18400();
		h.type("/corecompaion start village");
		CompanionEntity stranger = h.host.world().method_8390(CompanionEntity.class, new class_238(0, 0, 0, 60, 100, 60), c -> c.getOwnerUuid() == null).get(0);
		assertEquals("no: I like you, but I'm not ready for a hug yet.", answer(player, stranger, AffectionKind.HUG));
	}

	static String answer(class_3222 player, CompanionEntity companion, AffectionKind kind) {
		List<AffectionConsentService.Decision> decisions = new ArrayList<>();
		// Collects the callback's decisions and requires exactly one to have arrived before
		// request returned.
		AffectionConsentService.request(player, companion, kind, decisions::add);
		assertEquals(1, decisions.size());
		return (decisions.get(0).accepted() ? "yes: " : "no: ") + decisions.get(0).message();
	}

	@Test
	void pairedEmotesLockThePlayerUntilTheyExpireOrSheIsLeft() {
		class_3222 player = h.host.player();
		CompanionEntity her = CompanionManager.getFor(player).orElseThrow();
		assertTrue(EmoteRegistry.get("nope").isEmpty() && EmoteRegistry.get(null).isEmpty());
		// With her not emoting, the call returns −1. Once her hug emote is running, it returns the
		// player's entity id as the lock.
		assertEquals(-1, PairedEmoteLock.startIfPaired(player, her, "wave", 40));
		her.startEmote("hug", 100);
		assertEquals(player.method_5628(), PairedEmoteLock.startIfPaired(player, her, "hug", 100));
		h.type(":tick 2");
		// Teleporting six blocks away breaks the pair, and her emote ends.
		h.type(":tp 6 64 0");
		h.type(":tick 2");
		assertFalse(her.isEmoting(), "breaking away ends the shared emote");
		her.startEmote("hug", 100);
		// A 5-tick lock runs out during the 10 ticks, so the later teleport frees the player
		// without ending her 100-tick emote.
		PairedEmoteLock.startIfPaired(player, her, "hug", 5);
		h.type(":tick 10");
		h.type(":tp 0 64 0");
		h.type(":tick 2");
		assertTrue(her.isEmoting(), "an expired lock lets the player go without ending her emote");
	}
}
