/*
 * Types the social commands as the player would, through one HostHarness shared by all tests, with
 * prompt debug dumps and cat features on and passive reactions off. @Order fixes the sequence. The
 * first test checks the replies given before any companion exists, then sets her up and bonds her;
 * the later tests depend on her. Before each test she is stopped and moved beside the player, so
 * actions from one test do not spill into the next.
 */
package com.rentaren.corecompaion.social;

import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.entity.CompanionExpression;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The social commands: carry, her own requests, hand-holding, the player lead, expressions and debug, typed as the player would. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SocialCommandsTest {
	@TempDir
	static Path dir;
	static HostHarness h;

	@BeforeAll
	static void start() {
		h = HostHarness.start(dir, Map.of("promptDebugDumps", true, "catFeatures", true, "passiveReactions", false));
	}

	/** Each test starts with her idle beside the player, wherever the last one left her. */
	@BeforeEach
	void besideThePlayer() {
		// ifPresent, because before the first test sets her up the player has no companion.
		CompanionManager.getFor(h.host.player()).ifPresent(her -> {
			her.getActionController().stop();
			her.method_5808(1.5, 64, 0.5, 0, 0);
		});
	}

	@AfterAll
	static void stop() {
		h.stop();
	}

	static String say(String line) {
		return HostHarness.joined(h.type(line));
	}

	static CompanionEntity her() {
		// Throws NoSuchElementException if the player has no companion.
		return CompanionManager.getFor(h.host.player()).orElseThrow();
	}

	@Test
	@Order(2)
	void carryThenDismount() {
		String up = say("/corecompaion carry");
		assertTrue(up.contains("You lift Nova onto your shoulders") && her().isShoulderCarried(), up);
		say("/corecompaion dismount");
		assertFalse(her().isShoulderCarried());
		// A second dismount finds her already down and reports that instead.
		assertTrue(say("/corecompaion dismount").contains("Nova is not on your shoulders"));
	}

	/** Runs first: a line she speaks just before an ask drops it and her ask cooldown is three minutes. */
	@Test
	@Order(1)
	void sheAsksForClosenessAndYesRunsIt() throws InterruptedException {
		// Before setup, carry finds no companion and a request answer finds nothing pending.
		assertTrue(say("/corecompaion carry").contains("No active companion found"));
		assertTrue(say("/corecompaion request no").contains("nothing to answer"));
		say("/corecompaion setup female");
		say("/corecompaion start bonded");
		String asked = "";
		// Polls in 20-tick steps, sleeping 200 ms between them, for up to 1500 rounds until her
		// ask shows. Only the latest round's output is kept, and that round is the one holding the
		// ask line.
		for (int i = 0; i < 1500 && !asked.contains("[Yes]"); i++) {
			asked = say(":tick 20");
			Thread.sleep(200);
		}
		assertTrue(asked.contains("[Yes]   [No]"), asked);
		// Answered within the 5 s her ask took from the speech throttle: her reply still comes.
		String reply = HostHarness.joined(h.typeUntil("/corecompaion request yes", line -> line.contains("you said yes"), 4_000));
		assertTrue(reply.contains("Nova: I asked you for"), reply);
		CompanionEntity her = her();
		// Her ask may be for any of three kinds of closeness, so being in any of them counts as
		// the yes having run.
		assertTrue(her.isEmoting() || her.isHoldingHands() || her.isShoulderCarried());
		// A second yes finds the ask already answered.
		assertTrue(say("/corecompaion request yes").contains("nothing to answer"));
		say(":tick 200");
	}

	@Test
	@Order(3)
	void handHoldingStartStatusRecordStop() throws Exception {
		assertTrue(say("/corecompaion handhold start left").contains("You hold Nova's hand"));
		assertTrue(say("/corecompaion handhold status").contains("Nova is holding hands"));
		String record = say("/corecompaion handhold debug record 1");
		say(":tick 30");
		// The CSV path is taken from the "writing <path>.csv." part of the record reply.
		Path csv = Path.of(record.replaceAll("(?s).*writing (.*\\.csv)\\..*", "$1"));
		assertEquals(21, Files.readAllLines(csv).size(), record);
		assertTrue(say("/corecompaion handhold stop").contains("Released Nova's hand"));
		assertFalse(her().isHoldingHands());
		// Stopping twice gives the not-holding reply, and with the record already finished no
		// debug run is left to stop.
		assertTrue(say("/corecompaion handhold stop").contains("not holding your hand"));
		assertTrue(say("/corecompaion handhold debug stop").contains("No handhold debug watch or record is running"));
	}

	@Test
	@Order(4)
	void playerLeadNeedsALeadThenAttachesAndReleases() {
		// The attach is refused until a lead is in her inventory; 100 ticks after the handover
		// give her time to take it.
		assertTrue(say("/corecompaion playerlead attach").contains("needs a lead in her inventory first"));
		h.handOver("minecraft:lead", 1);
		say(":tick 100");
		assertTrue(say("/corecompaion playerlead attach").contains("clips the lead onto you"));
		assertTrue(say("/corecompaion playerlead status").contains("Nova has you on a lead"));
		assertTrue(say("/corecompaion playerlead release").contains("releases the lead from you"));
		// The bare command reports that no lead is on the player once it has been released.
		assertTrue(say("/corecompaion playerlead").contains("does not have a lead on you"));
	}

	@Test
	@Order(5)
	void expressionsSetHerEarsAndTail() {
		assertTrue(say("/corecompaion expression happy").contains("Set Nova's ears and tail to happy"));
		assertEquals(CompanionExpression.HAPPY, her().getCatExpression());
		say("/corecompaion expression alert");
		assertEquals(CompanionExpression.ALERT, her().getCatExpression());
		// An unknown name is rejected with the valid list and leaves the previous expression,
		// alert, in place.
		assertTrue(say("/corecompaion expression grumpy").contains("Use neutral, happy, sad, or alert."));
		assertEquals(CompanionExpression.ALERT, her().getCatExpression());
	}

	@Test
	@Order(6)
	void debugListsCommandsAndPromptsNamesTheDumpDirectory() {
		assertTrue(say("/corecompaion debug").contains("Debug commands: /corecompaion debug prompts"));
		String prompts = say("/corecompaion debug prompts");
		// The dump directory is under config/core_compaion/debug_prompts in the game directory,
		// and with promptDebugDumps on, latest_prompt.txt already exists there.
		assertTrue(prompts.contains("prompt dumps are written to: " + dir.resolve("config/core_compaion/debug_prompts")), prompts);
		assertTrue(Files.exists(dir.resolve("config/core_compaion/debug_prompts/latest_prompt.txt")));
	}
}
