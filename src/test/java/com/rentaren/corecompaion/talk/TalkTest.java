/*
 * Runs one ordered scenario against a single host started once for the class. The tests share the
 * harness, the temp directory and the companion's chat memory, so Order matters. The first test's
 * prompt check reads the dump left by its second ask, which exists because promptDebugDumps is
 * switched on at start. The last test points ollamaUrl at a closed port and leaves it there.
 */
package com.rentaren.corecompaion.talk;

import com.rentaren.corecompaion.HostHarness;
import net.minecraft.class_2168;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** `ask` (and plain chat) through the stand-in model server, its fixed handlers and errors, and the actions a reply carries. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TalkTest {
	@TempDir
	static Path dir;
	static HostHarness harness;

	@BeforeAll
	static void start() {
		harness = HostHarness.startBonded(dir, Map.of("promptDebugDumps", true));
	}

	@AfterAll
	static void stop() {
		harness.stop();
	}

	/** Waits out the 1.5 s per-player cooldown on model requests and spoken lines first, as a typing player would. */
	private static String ask(String message, String until) throws InterruptedException {
		// Waiting 1600 ms leaves 100 ms of margin over the 1.5 s cooldown.
		Thread.sleep(1600);
		String out = HostHarness.joined(harness.typeUntil("/corecompaion ask " + message, line -> line.contains(until), 15_000));
		// The result of typeUntil is checked again, so an expected line that never arrived within
		// 15 s fails here, with all gathered output as the message.
		assertTrue(out.contains(until), out);
		return out;
	}

	@Test
	@Order(1)
	void askAnswersThroughTheModelRemembersTheChatAndRunsItsFixedHandlers() throws Exception {
		ask("hello", "Nova: Hey Player! Good to see you.");
		ask("what did I just say?", "Nova: What did you just say?");
		// The dump holds the latest request, which is the second ask, and its history must list
		// the first exchange.
		String prompt = Files.readString(dir.resolve("config/core_compaion/debug_prompts/last_chat_prompt.txt"));
		assertTrue(prompt.contains("Recent chat (oldest first):\nPlayer: hello\nNova: Hey Player! Good to see you.\n\nCurrent player line:\nPlayer: what did I just say?"), prompt);

		ask("where are you", "I am at coordinates 2 64 0");
		ask("are you hungry?", "My hunger is 19 out of 20");
		ask("where is the nearest village?", "at coordinates 24 64 24");
		// The next answer names the block at the coordinates given to :look.
		harness.type(":look -3 64 -3");
		ask("what is that block?", "minecraft:red_bed at -3 64 -3");
		harness.type(":look 12 64 4");
		ask("mine that", "Nova is mining 1 oak log");
		// Saves a farm named wheat so that the next request has a place to go to.
		harness.type("/corecompaion remember farm wheat");
		ask("take me to the farm", "Heading to farm `wheat`");
		// The expected reply quotes an earlier request, so this line depends on the asks before
		// it.
		ask("bring me 4 logs", "You just asked me to \"get wood\"");
	}

	@Test
	@Order(2)
	void theFirstActionLineOfAReplyRunsTheRestQueueAndSocialActionsRun() throws Exception {
		// Only the first step runs now; follow and harvest are queued, with counts 1 and 2.
		String out = ask("stay here, then follow me and then harvest", "Queued: `harvest` (2 in queue).");
		assertTrue(out.contains("Companion action: Nova will stay here.") && out.contains("Queued: `follow` (1 in queue)."), out);
		// Types :tick 1 and gathers output for up to 30 s, until the queued harvest reports that
		// it is done.
		String harvest = HostHarness.joined(harness.typeUntil(":tick 1", line -> line.contains("Done: Harvested"), 30_000));
		assertTrue(harvest.contains("Done: Harvested"), harvest);
		ask("wave at me", "Nova waves!");
		ask("put the leash on me", "Nova needs a lead in her inventory first.");
	}

	@Test
	@Order(3)
	void plainChatIsAnsweredLikeAskUnlessRespondToNormalChatIsOff() throws Exception {
		// Plain chat has no helper, but it waits out the same cooldown.
		Thread.sleep(1600);
		String out = HostHarness.joined(harness.typeUntil("where are you", line -> line.contains("I am at coordinates"), 15_000));
		assertTrue(out.contains("[chat] <Player> where are you") && out.contains("I am at coordinates"), out);
		HostHarness.writeConfig(dir, Map.of("respondToNormalChat", false));
		harness.type("/corecompaion reload");
		Thread.sleep(1600);
		// No answer is expected, so this wait runs its full 3 s before the check.
		out = HostHarness.joined(harness.typeUntil("where are you", line -> line.contains("I am at coordinates"), 3_000));
		assertFalse(out.contains("I am at coordinates"), out);
	}

	@Test
	@Order(4)
	void emptyAndNonPlayerAsksAreRefusedAndAStoppedServerShowsTheSetUpChecklist() throws Exception {
		// Typed lines are trimmed (as by the chat screen), so a bare "ask" is the dispatcher's incomplete command and
		// only a source such as the console sends blank text; that is checked before the source.
		assertTrue(HostHarness.joined(harness.type("/corecompaion ask   ")).contains("Unknown or incomplete command"));
		List<String> console = new ArrayList<>();
		// A command source built with a null second argument, whose feedback goes into the console
		// list.
		class_2168 source = new class_2168(harness.host.server(), null, console::add);
		assertEquals(0, harness.host.dispatcher().execute("corecompaion ask   ", source));
		assertEquals(0, harness.host.dispatcher().execute("corecompaion ask hi", source));
		// The order shows that the blank-text check ran before the player check, and both calls
		// returned 0.
		assertEquals(List.of("Say something after /corecompaion ask.", "Only a player can talk to a companion."), console);

		int closed;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		HostHarness.writeConfig(dir, Map.of("ollamaUrl", "http://127.0.0.1:" + closed));
		harness.type("/corecompaion reload");
		// With nothing listening on the port, the ask ends in the setup checklist instead of a
		// reply.
		String out = ask("hello", "AI setup needed");
		assertTrue(out.contains("ollama pull gemma4-e4b-heretic-q4:latest"), out);
	}
}
