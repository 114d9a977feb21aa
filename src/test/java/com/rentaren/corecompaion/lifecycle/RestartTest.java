/*
 * Tests persistence across separate host processes. Each call to hostAs launches host.GameHost in
 * a child JVM on the same temp game directory, feeds it commands on standard input ending in
 * :quit, and returns everything it printed. The first test remembers places and a plan in one run,
 * then checks the second run's greeting, location list and dumped prompt. The second test joins as
 * a different player to check the choker refusal. Since state passes between runs only through
 * files in dir, each run must end before the next one starts.
 */
package com.rentaren.corecompaion.lifecycle;

import com.rentaren.corecompaion.HostHarness;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Remembered places and plans outlive the host, and a rejoin greets with the time away; another player joining the
 * saved world cannot lead her away.
 */
class RestartTest {
	@TempDir
	Path dir;

	private String host(String... lines) throws Exception {
		return hostAs("Player", lines);
	}

	/** Runs the host as its own JVM (the README's start) on the game dir, joined by the named player, with the lines as standard input. */
	private String hostAs(String player, String... lines) throws Exception {
		// The child runs on the same JDK as the test run.
		Path java = Path.of(System.getProperty("java.home"), "bin", "java");
		String classPath = System.getProperty("java.class.path");
		// A launcher that loads the tests through its own class loader (the JUnit console) holds the path there.
		if (getClass().getClassLoader() instanceof URLClassLoader loader) {
			for (URL url : loader.getURLs()) {
				classPath += File.pathSeparator + Path.of(url.toURI());
			}
		}
		Process process = new ProcessBuilder(java.toString(), "-cp", classPath,
				"-Dcorecompaion.gameDir=" + dir, "-Dcorecompaion.playerName=" + player, "host.GameHost").redirectErrorStream(true).start();
		// :quit is appended after the given lines so the host exits once they have run.
		process.getOutputStream().write((String.join("\n", lines) + "\n:quit\n").getBytes(StandardCharsets.UTF_8));
		// Closing stdin marks the end of input for the host.
		process.getOutputStream().close();
		// Reading all output before waitFor keeps the child from blocking on a full pipe; stderr
		// is merged into it.
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output becomes the failure message, so a hung host shows what it printed.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
		return out;
	}

	@Test
	void rememberedPlacesAndPlansSurviveARestartAndTheRejoinGreetsWithTheTimeAway() throws Exception {
		// promptDebugDumps makes the second run write last_chat_prompt.txt, which is read at the
		// end.
		HostHarness.writeConfig(dir, Map.of("promptDebugDumps", true));
		String out = host("/corecompaion setup female", "/corecompaion start bonded", "/corecompaion remember base",
				"/corecompaion remember farm north field", "/corecompaion remember plan build a wall around the farm", "/corecompaion remember plan");
		assertTrue(out.contains("Memory: remembered base `base` at 0 64 0 in minecraft:overworld."), out);
		assertTrue(out.contains("Memory: remembered farm `north field` at 0 64 0 in minecraft:overworld."), out);
		assertTrue(out.contains("Memory: remembered plan: build a wall around the farm."), out);
		// The bare "remember plan" with no text is rejected as an incomplete command.
		assertTrue(out.contains("Unknown or incomplete command"), out);

		out = host(":tick 60", "/corecompaion action locations", "/corecompaion ask hello", ":tick 60");
		int ready = out.indexOf("Model gemma4-e4b-heretic-q4:latest is ready.");
		// The welcome-back greeting must come after the model-ready line.
		assertTrue(ready >= 0 && out.indexOf("Nova: Hey, welcome back! You just logged back in after less than a minute.") > ready, out);
		assertTrue(out.contains("- base (base) at 0 64 0") && out.contains("- north field (farm) at 0 64 0"), out);
		String prompt = Files.readString(dir.resolve("config/core_compaion/debug_prompts/last_chat_prompt.txt"));
		// "Logins remembered: 2" counts both runs, showing that the login history was saved.
		assertTrue(prompt.contains("Logins remembered: 2") && prompt.contains("The player's plans: build a wall around the farm."), prompt);
	}

	@Test
	void onlyHerOwnerCanPutAChokerOnHer() throws Exception {
		HostHarness.writeConfig(dir, Map.of());
		// The first run bonds Nova to Player and leaves the saved world in dir.
		hostAs("Player", "/corecompaion setup female", "/corecompaion start bonded");
		// Stranger joins the saved world and uses a lead on her.
		String out = hostAs("Stranger", ":give minecraft:lead 1", ":use held");
		assertTrue(out.contains("Nova does not trust you enough for a choker yet."), out);
		assertFalse(out.contains("You put a choker on Nova."), out);
	}
}
