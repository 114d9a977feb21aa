/*
 * Starts its own bonded host and checks what reaches the player's client: the path overlay, HUD
 * line and arrival for a goto, the model's animation controllers, the interaction menu and its
 * Action Queue panel, the High Five emote pairing and the hand-holding render target. Each menu
 * click is followed by ticks so the chosen entry runs on the server and its reply comes back
 * before the checks.
 */
package com.rentaren.corecompaion.client;

import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.client.emote.ClientEmoteState;
import com.rentaren.corecompaion.client.render.HandHoldingClientState;
import com.rentaren.corecompaion.entity.CompanionEntity;
import net.minecraft.class_243;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import software.bernie.geckolib.animatable.processing.AnimationController;
import software.bernie.geckolib.animation.PlayState;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * What the player sees — the companion's model animated each frame, the status line, the path overlay,
 * the menu and its panels (an entry runs on the server), emote sync and the hand-holding target.
 */
class PlayerViewTest {
	@TempDir
	Path dir;

	@Test
	void hudOverlayMenuPanelsAndModelFollowTheCompanion() {
		// This test builds its own host in a temporary directory instead of using the shared base
		// class.
		HostHarness harness = HostHarness.startBonded(dir, Map.of("baritonePathDebug", true, "promptDebugDumps", true));
		CompanionEntity companion = (CompanionEntity) harness.host.world().entities().stream()
				.filter(e -> e instanceof CompanionEntity).findFirst().orElseThrow();
		// typeUntil waits on a line predicate with a budget of 20000; the overlay line must report
		// at least one segment, since the regex rejects 0.
		String out = HostHarness.joined(harness.typeUntil("/corecompaion action goto 5 64 5", line -> line.contains("Done: Arrived"), 20_000));
		assertTrue(out.matches("(?s).*\\[path overlay] [1-9]\\d* line segments.*"), out);
		assertTrue(out.contains("[hud] Walking to 5 64 5") && out.contains("Goal: 5 64 5"), out);
		assertTrue(out.contains("Arrived at 5 64 5"), out);

		// The model's controllers ran this frame and picked an animation.
		for (AnimationController<?> controller : companion.getAnimatableInstanceCache().getManagerForId(companion.method_5628())
				.getAnimationControllers().values()) {
			assertEquals(PlayState.CONTINUE, controller.getLastPlayState(), controller.getName());
			assertNotNull(controller.getCurrentRawAnimation(), controller.getName());
		}

		// `:use` opens the companion's menu; the screen lines carry her name and the buttons in
		// brackets.
		out = HostHarness.joined(harness.type(":use"));
		assertTrue(out.contains("[screen] Nova:") && out.contains("[Action Queue]"), out);
		harness.host.client().field_1755.click("Action Queue");
		out = HostHarness.joined(harness.type(":tick 2"));
		assertTrue(out.contains("[screen] Nova - Action Queue: Current: ") && out.contains("[Stop Action]"), out);
		harness.host.client().field_1755.click("Stop Action");
		assertTrue(HostHarness.joined(harness.type(":tick 2")).contains("Nova stopped."));
		// With no screen left open after Stop Action, `:click 0` reports that there is nothing to
		// click.
		assertTrue(HostHarness.joined(harness.type(":click 0")).contains("[host] no screen is open"));

		harness.type(":use");
		harness.host.client().field_1755.click("High Five");
		harness.type(":tick 2");
		// After High Five the client records the player as the companion's emote partner.
		assertEquals(harness.host.player().method_5628(), ClientEmoteState.getCompanionPairedPlayerId(companion.method_5628()));

		harness.typeUntil("/corecompaion handhold start", line -> line.contains("hold Nova's hand"), 5_000);
		harness.type(":tick 20");
		// The point must have its first component within 2 of zero and its second above 0 and no
		// higher than the value from method_17682 passed in.
		class_243 target = HandHoldingClientState.ownerLocalRenderTarget(companion.method_5628(), companion.method_17682(), 1.0F);
		assertNotNull(target, "no hand-hold target on the client");
		assertTrue(Math.abs(target.field_1352) < 2.0 && target.field_1351 > 0.0 && target.field_1351 <= companion.method_17682(), target.toString());
		harness.stop();
	}
}
