/*
 * Puts one bonded host through a sequence of world events and checks that the companion's memory
 * keeps them: a zombie near the player, a trip to the nether and back, her death and the player's.
 * Config asks for a summary every 30 seconds once 2 events have gathered and turns passive
 * reactions off. The test waits for the summary prompt dump written by the model thread, then
 * quits the host and reads the saved memory JSON for the heard zombie, the death count and a
 * non-empty summaries list.
 */
package com.rentaren.corecompaion.client;

import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_1588;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Periodic hearing, a world change, the companion's and the player's deaths, the memory summary of those
 * events, and the disconnect clean-up and saves when the host stops.
 */
class ServerEventsTest {
	@TempDir
	Path dir;

	@Test
	void worldEventsAreRememberedSummarizedAndSavedOnLeaving() throws Exception {
		HostHarness harness = HostHarness.startBonded(dir, Map.of("memorySummaryIntervalSeconds", 30, "memorySummaryMinEvents", 2,
				"promptDebugDumps", true, "passiveReactions", false));
		class_3222 player = harness.host.player();
		class_3218 overworld = harness.host.world();
		CompanionEntity companion = (CompanionEntity) overworld.entities().stream().filter(e -> e instanceof CompanionEntity).findFirst().orElseThrow();
		class_1297 zombie = overworld.entities().stream().filter(e -> e instanceof class_1588).findFirst().orElseThrow();
		// Passive combat keeps her from fighting, so the zombie stays at 6.5 64 6.5 through 100
		// ticks of periodic hearing.
		harness.type("/corecompaion action combat_mode passive");
		zombie.method_5808(6.5, 64, 6.5, 0, 0);
		harness.type(":tick 100");
		zombie.method_31472();
		harness.type(":tick 20");

		// The player goes to the nether and back, and the companion follows each time.
		harness.type(":world nether");
		// If she did not follow, the message shows her busy and staying flags.
		assertSame(harness.host.server().method_3847(class_1937.field_25180), companion.method_37908(),
				() -> "busy " + companion.isBusyWithAction() + ", staying " + companion.isStaying());
		harness.type(":world overworld");
		assertSame(overworld, companion.method_37908());

		// She takes 1000 lava damage and the player 1000 fall damage; the 600 ticks after that
		// give the summary time to start.
		companion.method_64397(overworld, class_1282.of("lava"), 1000.0F);
		harness.type(":hurt fall 1000");
		harness.type(":tick 600");
		// One 10-second wall-clock deadline covers both waits below.
		long end = System.currentTimeMillis() + 10_000;
		Path summaryPrompt = dir.resolve("config/core_compaion/debug_prompts/last_memory_summary_prompt.txt");
		// The dump is written on the model thread: wait until it is whole.
		while (!(Files.exists(summaryPrompt) && Files.readString(summaryPrompt).contains("--- PROMPT END ---")) && System.currentTimeMillis() < end) {
			harness.type(":tick 20");
		}
		String prompt = Files.readString(summaryPrompt);
		assertTrue(prompt.contains("[companion death] Nova died at") && prompt.contains("[player death] Player hit the ground too hard"), prompt);
		// Then waits until the player's memory text for prompts holds a `Memory: ` line.
		while (!CompanionPersistentMemory.describeForPrompt(player).contains("Memory: ") && System.currentTimeMillis() < end) {
			harness.type(":tick 20");
		}

		// Quitting stops the host, which writes the memory file read below.
		assertTrue(HostHarness.joined(harness.type(":quit")).contains("[host] stopped"));
		String memory;
		try (Stream<Path> files = Files.list(dir.resolve("config/core_compaion/memory"))) {
			memory = Files.readString(files.filter(f -> f.toString().endsWith(".json")).findFirst().orElseThrow());
		}
		assertTrue(memory.contains("heard a Zombie close to the player"), memory);
		// The deaths field counts 1, although both the companion and the player died.
		assertTrue(memory.contains("\"deaths\": 1"), memory);
		assertFalse(memory.contains("\"summaries\": []"), memory);
	}
}
