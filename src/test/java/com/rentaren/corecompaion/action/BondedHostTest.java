/*
 * Shared base for the bonded host tests: one harness per class is started with prompt dumps and
 * path debugging on, and the companion bonded to the host player is looked up once. Each test
 * starts by typing stop and recall, and tests run in method-name order on one instance, so other
 * state carries from test to test. until, expect and has are the waiting and matching helpers the
 * subclasses use.
 */
package com.rentaren.corecompaion.action;

import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** One host with one bonded companion for the whole test class, stopped and recalled before each test. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.MethodName.class)
abstract class BondedHostTest {
	private final String dirPrefix;
	/**
	 * Ticks advanced per step in until; a larger step means fewer calls but can run up to step
	 * minus 1 ticks past the reply.
	 */
	private final int tickStep;
	HostHarness h;
	CompanionEntity nova;

	BondedHostTest(String dirPrefix, int tickStep) {
		this.dirPrefix = dirPrefix;
		this.tickStep = tickStep;
	}

	@BeforeAll
	void start() throws Exception {
		h = HostHarness.startBonded(Files.createTempDirectory(dirPrefix), Map.of("promptDebugDumps", true, "baritonePathDebug", true));
		nova = CompanionManager.getFor(h.host.player()).orElseThrow();
	}

	@BeforeEach
	void idle() {
		h.type("/corecompaion action stop");
		h.type("/corecompaion recall");
	}

	@AfterAll
	void stop() {
		h.stop();
	}

	/** Types a line, then ticks until a message holds the fragment (or maxTicks pass); returns all messages. */
	String until(String line, String fragment, int maxTicks) {
		List<String> seen = new ArrayList<>(h.type(line));
		// Stops once any seen line holds the fragment or the budget runs out; a budget of 400 with
		// step 5 means at most 80 tick commands.
		for (int t = 0; t < maxTicks && seen.stream().noneMatch(s -> s.contains(fragment)); t += tickStep) {
			seen.addAll(h.type(":tick " + tickStep));
		}
		return HostHarness.joined(seen);
	}

	/**
	 * Fails with the whole transcript when the fragment never came, and returns it for further
	 * checks.
	 */
	String expect(String line, String part, int maxTicks) {
		String seen = until(line, part, maxTicks);
		has(seen, part);
		return seen;
	}

	static void has(String text, String part) {
		assertTrue(text.contains(part), text);
	}
}
