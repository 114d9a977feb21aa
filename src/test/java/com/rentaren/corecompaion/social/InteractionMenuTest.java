/*
 * Exercises the companion's interaction menu through the host's text output. ":use" prints the
 * menu, an entry's number is read from the screen line, and ":click" runs that entry. The first
 * test builds a fresh world as a stranger, raises the relationship level by waving, then
 * relaunches the game in a child JVM on the same directory to show that the level was saved. The
 * second test reopens that directory, so the @Order values matter. Each test starts and stops its
 * own harness.
 */
package com.rentaren.corecompaion.social;

import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.client.gui.CompanionPanelScreen;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.interaction.InteractionHandler;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/** The interaction menu: its entries run or are refused, repeated interactions raise the level across a restart. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InteractionMenuTest {
	/**
	 * Static, so both ordered tests share one game directory and the second finds the world the
	 * first saved.
	 */
	@TempDir
	static Path dir;

	/** Opens the menu and clicks the entry with this label; returns what the player saw. */
	static String choose(HostHarness h, String label) {
		// She may have gone after the world's zombie; the menu is used with her beside the player.
		CompanionManager.getFor(h.host.player()).ifPresent(her -> her.method_5808(1.5, 64, 0.5, 0, 0));
		// Clears any open screen and ticks once, so the next ":use" opens a fresh menu rather than
		// acting on a leftover screen.
		h.host.client().method_1507(null);
		h.type(":tick 1");
		String menu = HostHarness.joined(h.type(":use"));
		// Captures the digits just before "[label]" in her screen line; for example "… 3 [Wave] …"
		// gives "3". If the label is missing, replaceAll leaves the whole menu unchanged, and the
		// digit check fails with the menu in its message.
		String number = menu.replaceAll("(?s).*\\[screen] Nova: .*?(\\d+) \\[" + java.util.regex.Pattern.quote(label) + "].*", "$1");
		assertTrue(number.matches("\\d+"), label + " not in " + menu);
		return HostHarness.joined(h.type(":click " + number));
	}

	static List<String> panel(HostHarness h) {
		// Casts whatever screen is open, so it is only valid right after choosing "Relationship"
		// has opened her panel.
		return ((CompanionPanelScreen) h.host.client().field_1755).lines();
	}

	@Test
	@Order(1)
	void aStrangerGetsOnlyHerTierAndWavesRaiseTheLevelWhichSurvivesARestart() throws Exception {
		HostHarness h = HostHarness.start(dir);
		h.type("/corecompaion setup female");
		h.type("/corecompaion spawn");
		h.type(":tick 40");
		String menu = HostHarness.joined(h.type(":use"));
		// As a stranger, only her lowest tier is offered: Talk and Wave are listed, while Follow
		// Me and Hug are not.
		assertTrue(menu.contains("[Talk]") && menu.contains("[Wave]") && !menu.contains("[Follow Me]") && !menu.contains("[Hug]"), menu);
		CompanionEntity her = CompanionManager.getFor(h.host.player()).orElseThrow();
		// Sends a follow_me choice straight to the handler on the server thread, skipping the
		// menu, to show the server refuses an entry above her tier. The refusal shows after one
		// tick.
		h.host.server().execute(() -> InteractionHandler.handleChoice(h.host.player(), her.method_5628(), "follow_me"));
		assertTrue(HostHarness.joined(h.type(":tick 1")).contains("That interaction isn't available right now."));
		assertTrue(choose(h, "Offer Food").contains("Hold food in your main hand or off hand to offer it."));
		String waves = "";
		// Ten waves, with 45 ticks after each one. The level-up line can arrive late, so the code
		// then waits up to 5 s more for "acquaintance".
		for (int i = 0; i < 10; i++) {
			waves += choose(h, "Wave") + HostHarness.joined(h.type(":tick 45"));
		}
		waves += HostHarness.joined(h.typeUntil(":tick 1", l -> l.contains("acquaintance"), 5000));
		assertTrue(waves.contains("Nova waves!") && waves.contains("[chat] Nova: My relationship with you just grew to acquaintance"), waves);
		choose(h, "Relationship");
		assertTrue(panel(h).stream().anyMatch(l -> l.contains("Acquaintance")), panel(h).toString());
		h.stop();

		// The child JVM's classpath is the system property plus every URL of the context loader
		// when that loader is a URLClassLoader, so classes visible only to the test runner can
		// still be loaded.
		String classPath = System.getProperty("java.class.path");
		if (Thread.currentThread().getContextClassLoader() instanceof URLClassLoader loader) {
			for (URL url : loader.getURLs()) classPath += File.pathSeparator + Path.of(url.toURI());
		}
		// Starts host.GameHost on the same game directory with stderr merged into stdout. Its
		// stdin gets ":use" and ":quit" and is then closed, and readAllBytes blocks until the
		// child closes its output.
		Process restart = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", classPath, "-Dcorecompaion.gameDir=" + dir, "host.GameHost").redirectErrorStream(true).start();
		restart.getOutputStream().write(":use\n:quit\n".getBytes(StandardCharsets.UTF_8));
		restart.getOutputStream().close();
		String after = new String(restart.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// High Five appearing while Follow Me stays hidden shows that the acquaintance level
		// survived the restart.
		assertTrue(after.contains("[High Five]") && !after.contains("[Follow Me]"), after);
	}

	/** The same world again, now bonded. */
	@Test
	@Order(2)
	void aPartnersEntriesRunConsentEmotesCoolDownAndPacksReload() throws IOException {
		HostHarness h = HostHarness.start(dir);
		// Bonding makes her a partner, so the entries a stranger was refused are now offered.
		h.type("/corecompaion start bonded");
		assertTrue(choose(h, "Stay Here").contains("Nova will sit and stay here."));
		assertTrue(choose(h, "Follow Me").contains("Nova will follow you."));
		assertTrue(choose(h, "Role: Miner").contains("Nova is now a miner"));
		assertTrue(choose(h, "Role: Idle").contains("Nova is now idle: she has no standing job."));
		assertTrue(choose(h, "Remember Base").contains("remembered base"));
		assertTrue(choose(h, "Open Inventory").contains("[container] Nova:"));
		choose(h, "Relationship");
		assertTrue(panel(h).stream().anyMatch(l -> l.contains("Partner")), panel(h).toString());
		String hug = choose(h, "Hug");
		assertTrue(hug.contains("Come here, then.") && hug.contains("Nova hugs!"), hug);
		// Closes the menu and lets 65 ticks pass. She is then moved back beside the player, and
		// reopening the menu shows Hug still cooling down with its remaining seconds and marked
		// inactive.
		h.host.client().method_1507(null);
		h.type(":tick 65");
		CompanionManager.getFor(h.host.player()).ifPresent(her -> her.method_5808(1.5, 64, 0.5, 0, 0));
		String cooling = HostHarness.joined(h.type(":use"));
		assertTrue(cooling.matches("(?s).*\\[Hug \\(\\d+s\\) \\(inactive\\)].*"), cooling);
		h.type(":tick 200");
		assertTrue(choose(h, "Kiss").contains("Nova kisses!"));

		// The pack defines one entry with a known emote and one with an unknown emote. The reload
		// report counts the 37 built-in entries, adds only spin, and names the flip problem with
		// its file.
		Path packs = Files.createDirectories(dir.resolve("config/core_compaion/interaction_packs"));
		Files.writeString(packs.resolve("spin.json"), "[{\"id\":\"spin\",\"displayName\":\"Spin\",\"emoteId\":\"spin\"},"
				+ "{\"id\":\"flip\",\"displayName\":\"Flip\",\"emoteId\":\"flip\"}]");
		String reload = HostHarness.joined(h.type("/corecompaion reload packs"));
		assertTrue(reload.contains("37 built-in, 1 added and 0 replaced from 1 pack file(s); problems: spin.json: flip: unknown emote `flip`"), reload);
		h.type(":tick 45");
		assertTrue(choose(h, "Spin").contains("Nova spins!"));
		h.stop();
	}
}
