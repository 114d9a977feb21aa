/*
 * Runs one host for the whole class, started without bonding, and walks a new player through setup
 * and commands in the fixed order given by @Order. The tests share state: the first leaves the
 * preset on Nova with village companions in the world, the second spawns and removes her, and the
 * third starts bonded and rewrites the config in the same temp directory. type joins the output
 * lines of one typed command. companions filters the world's entities to CompanionEntity instances
 * that pass method_5805.
 */
package com.rentaren.corecompaion.lifecycle;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.entity.CompanionEntity;
import net.minecraft.class_2168;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** First-run setup; spawn, where, recall and remove; help; and reload, from a new player's join. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LifecycleTest {
	@TempDir
	static Path dir;
	static HostHarness harness;

	@BeforeAll
	static void start() {
		harness = HostHarness.start(dir);
	}

	@AfterAll
	static void stop() {
		harness.stop();
	}

	private static String type(String line) {
		return HostHarness.joined(harness.type(line));
	}

	private static List<CompanionEntity> companions() {
		// Reads the world again on each call, so counts taken before and after a command can be
		// compared.
		return harness.host.world().entities().stream().filter(e -> e instanceof CompanionEntity && e.method_5805()).map(e -> (CompanionEntity) e).toList();
	}

	@Test
	@Order(1)
	void joinAsksForAPresetThenAStartModeAndTheVillageStartPlacesCompanionsAtTheVillage() {
		// Ticks until the preset buttons show, for up to 5 s.
		String out = HostHarness.joined(harness.typeUntil(":tick 1", line -> line.contains("[Female]  [Male]"), 5_000));
		assertTrue(out.contains("CoreCompanion setup: choose a character preset first."), out);
		// Starting before a preset is chosen is refused.
		assertTrue(type("/corecompaion start village").contains("Choose a character preset first."));
		out = type("/corecompaion setup male");
		assertTrue(out.contains("CoreCompanion configured as Kai.") && out.contains("[Bond now]  [Meet in a village]"), out);
		assertTrue(type("/corecompaion start village").contains("Look for new faces among the villagers and win one over."));
		List<CompanionEntity> village = companions();
		assertTrue(village.size() >= 1, "no village companions");
		for (CompanionEntity companion : village) {
			// Each village companion must lie within 16 of 24 on both coordinates checked.
			assertTrue(companion.isVillageSpawned() && Math.abs(companion.method_23317() - 24) <= 16 && Math.abs(companion.method_23321() - 24) <= 16,
					companion.method_23317() + " " + companion.method_23321());
		}
		// The misspelt "femal" is still accepted and picks the preset named Nova, which the later
		// tests expect.
		assertTrue(type("/corecompaion setup femal").contains("CoreCompanion configured as Nova."));
	}

	@Test
	@Order(2)
	void spawnWhereRecallAndRemoveWorkOnTheCompanionTheManagerOwns() {
		// where finds no active companion, even though village companions from the previous test
		// are in the world.
		assertTrue(type("/corecompaion where").contains("No active companion found. Use /corecompaion spawn first."));
		assertTrue(type("/corecompaion spawn").contains("Spawned Nova."));
		// The spawned companion stands two blocks from the player.
		assertTrue(type("/corecompaion where").contains("Nova is at 2 64 0 in minecraft:overworld, 2 blocks from here."));
		// The player moves away, so recall has to bring her across the gap.
		type(":tp 10 64 10");
		assertTrue(type("/corecompaion recall").contains("Nova is back at your side."));
		assertTrue(type("/corecompaion where").contains("blocks from here"));
		assertTrue(type("/corecompaion help").contains("Talk to Nova in chat with plain language"));
		int before = companions().size();
		assertTrue(type("/corecompaion remove").contains("Removed companion."));
		// Exactly one companion leaves the world; the village ones stay.
		assertEquals(before - 1, companions().size());
		assertTrue(type("/corecompaion remove").contains("No active companion found."));
		assertTrue(type("/corecompaion recall").contains("No active companion found"));
	}

	@Test
	@Order(3)
	void reloadRereadsTheConfigPacksAndTemplates() {
		type("/corecompaion start bonded");
		// Written into the directory the host runs in, so reload picks up the new name.
		HostHarness.writeConfig(dir, Map.of("companionName", "Wren"));
		assertTrue(type("/corecompaion reload").contains("Reloaded CoreCompanion config."));
		assertTrue(type("/corecompaion where").contains("Wren is at"));
		assertTrue(type("/corecompaion reload packs").contains("Reloaded companion interaction packs: 37 built-in"));
		String out = type("/corecompaion reload templates");
		assertTrue(out.contains("tiny_house: ok") && out.contains("camp: ok"), out);
		// A player without operator rights reloads nothing.
		class_2168 nonOperator = new class_2168(harness.host.server(), harness.host.player(), line -> { }, 0);
		// Sent straight to the dispatcher without the leading slash; the refusal surfaces as a
		// CommandSyntaxException.
		assertThrows(CommandSyntaxException.class, () -> harness.host.dispatcher().execute("corecompaion reload packs", nonOperator));
	}
}
