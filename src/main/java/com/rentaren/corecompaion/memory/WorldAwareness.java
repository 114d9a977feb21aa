/*
 * Builds a short plain-text report of the player's surroundings for prompts: position, dimension,
 * biome, day or night, weather, health and a count of nearby live hostile mobs. When
 * CompanionManager finds a companion for the player, one more line gives the companion's distance,
 * or says it is in another dimension, and its health.
 */
package com.rentaren.corecompaion.memory;

import com.rentaren.corecompaion.companion.CompanionManager;

import java.util.Locale;

import net.minecraft.class_1588;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * What the companion can see of the world around the player right now, for prompts.
 */
public final class WorldAwareness {
	/**
	 * Used both to grow the search box and as the squared-distance limit; the report text says "16
	 * blocks" literally, so it must be updated along with this value.
	 */
	private static final double HOSTILE_RADIUS = 16.0D;

	private WorldAwareness() {
	}

	public static String biomeId(class_3222 player) {
		// Falls back to "unknown" when the biome entry carries no key.
		return player.method_51469().method_23753(player.method_24515()).method_40230()
			.map(key -> key.method_29177().toString())
			.orElse("unknown");
	}

	public static String describe(class_3222 player) {
		class_3218 world = player.method_51469();
		class_2338 pos = player.method_24515();
		// floorMod keeps the value in 0..23999 even for a negative counter; for example, 30500
		// gives 6500.
		long timeOfDay = Math.floorMod(world.method_8532(), 24000L);
		// The thunderstorm check comes first, so a storm is reported as "thunderstorm" rather than
		// "rain".
		String weather = world.method_8546() ? "thunderstorm" : world.method_8419() ? "rain" : "clear";
		// The box query only narrows the candidates, and the squared-distance filter cuts off the
		// box corners, so the count covers a sphere. Comparing squares avoids a sqrt for each mob.
		int hostiles = world.method_8390(class_1588.class, player.method_5829().method_1014(HOSTILE_RADIUS),
			mob -> mob.method_5805() && mob.method_5858(player) <= HOSTILE_RADIUS * HOSTILE_RADIUS).size();
		StringBuilder out = new StringBuilder()
			.append("Player position: ").append(pos.method_10263()).append(' ').append(pos.method_10264()).append(' ').append(pos.method_10260())
			.append(" in ").append(world.method_27983().method_29177()).append(", biome ").append(biomeId(player)).append(".\n")
			.append("Time: ").append(world.method_23886() ? "night" : "day").append(" (time of day ").append(timeOfDay).append("), weather: ").append(weather).append(".\n")
			.append(String.format(Locale.ROOT, "Player health: %.1f/%.1f.%n", player.method_6032(), player.method_6063()))
			.append("Hostile mobs within 16 blocks: ").append(hostiles).append('.');
		CompanionManager.getFor(player).ifPresent(companion -> {
			out.append("\nYou (the companion): ");
			// The worlds are compared by reference, because a distance between two dimensions
			// means nothing.
			if (companion.method_37908() != world) {
				out.append("in another dimension");
			} else {
				// The squared distance is square-rooted and then rounded; for example, 12.25 gives
				// 3.5, which becomes "4 blocks".
				out.append(Math.round(Math.sqrt(companion.method_5858(player)))).append(" blocks from the player");
			}
			out.append(String.format(Locale.ROOT, ", health %.1f/%.1f.", companion.method_6032(), companion.method_6063()));
		});
		return out.toString();
	}
}
