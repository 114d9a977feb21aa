/*
 * Checks the vision path end to end: a PNG painted one colour is supplied as the screenshot
 * through a system property, the host's timer and the vision key each capture it, and
 * VisionContextStore ends up describing it as mostly that colour. The yellow capture is then
 * looked for in the dumped prompt of the next ask. Finally the vision model is blanked and the
 * config reloaded, and a key press must neither announce a look nor replace the stored
 * description. waitForView keeps ticking the host while it polls the store.
 */
package com.rentaren.corecompaion.client;

import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.memory.VisionContextStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The automatic timer and the capture key describe the screen (the stand-in screenshot) through the
 * vision model; the description reaches the server and the next prompt carries it.
 */
class VisionTest {
	@TempDir
	Path dir;

	@Test
	void timerAndKeyDescribeTheScreenForTheNextPrompt() throws Exception {
		Path screen = dir.resolve("screen.png");
		paint(screen, Color.RED);
		System.setProperty("corecompaion.screenshot", screen.toString());
		// A visionUpdateSeconds value switches the timer on, the default chat model doubles as the
		// vision model, and promptDebugDumps makes the host write latest_prompt.txt, which is read
		// below.
		HostHarness harness = HostHarness.startBonded(dir.resolve("run"), Map.of("vision", true, "visionUpdateSeconds", 120,
				"visionModel", CoreCompaionConfig.defaults().model(), "promptDebugDumps", true));
		assertTrue(waitForView(harness, "red"), "the timer's capture never arrived");

		// Repainting changes only the file; the stored view stays red until a new capture reads
		// it.
		paint(screen, Color.YELLOW);
		String out = HostHarness.joined(harness.type(":key vision"));
		assertTrue(out.contains("Taking a look..."), out);
		assertTrue(waitForView(harness, "yellow"), "the key's capture never arrived");
		harness.typeUntil("/corecompaion ask what do you see", line -> line.startsWith("[chat] Nova: What"), 15_000);
		String prompt = Files.readString(harness.runDir.resolve("config/core_compaion/debug_prompts/latest_prompt.txt"));
		// Both phrases must appear, showing that the yellow capture (not the earlier red one)
		// reached the prompt.
		assertTrue(prompt.contains("What the player's screen showed") && prompt.contains("mostly yellow"), prompt);

		// Without a vision model the key sends nothing; its notice falls in the 30 s status throttle.
		HostHarness.writeConfig(harness.runDir, Map.of("visionModel", ""));
		harness.type("/corecompaion reload");
		paint(screen, Color.BLUE);
		out = HostHarness.joined(harness.type(":key vision"));
		assertFalse(out.contains("Taking a look") || out.contains("vision model"), out);
		// After 40 ticks the description must still say yellow, so the blue repaint was never
		// captured.
		harness.type(":tick 40");
		assertTrue(VisionContextStore.describe(harness.host.player()).contains("yellow"));
		harness.stop();
	}

	/**
	 * Each round ticks once and sleeps 20 ms, for at most 15 s of wall time; the recheck after the
	 * loop lets a match on the last round count.
	 */
	private static boolean waitForView(HostHarness harness, String colour) throws InterruptedException {
		long end = System.currentTimeMillis() + 15_000;
		while (!VisionContextStore.describe(harness.host.player()).contains("mostly " + colour) && System.currentTimeMillis() < end) {
			harness.type(":tick 1");
			Thread.sleep(20);
		}
		return VisionContextStore.describe(harness.host.player()).contains("mostly " + colour);
	}

	private static void paint(Path file, Color colour) throws Exception {
		// A solid 320x180 image leaves only one colour to report.
		BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(colour);
		g.fillRect(0, 0, 320, 180);
		g.dispose();
		ImageIO.write(image, "png", file.toFile());
	}
}
