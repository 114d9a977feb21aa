package com.rentaren.corecompaion.memory;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_3222;

/**
 * The latest screen description each player's client sent. Old descriptions are not offered,
 * since the view has most likely changed.
 */
public final class VisionContextStore {
	private static final long MAX_AGE_MILLIS = 120_000L;
	private static final int MAX_LENGTH = 900;
	private static final Map<UUID, Entry> LATEST = new ConcurrentHashMap<>();

	private record Entry(String summary, long at) {
	}

	private VisionContextStore() {
	}

	/** Called by the vision payload receiver; a blank summary clears the entry. */
	public static void update(class_3222 player, String summary) {
		if (player == null) {
			return;
		}
		String clean = summary == null ? "" : summary.replace('\r', ' ').replace('\n', ' ').trim();
		if (clean.isEmpty()) {
			LATEST.remove(player.method_5667());
			return;
		}
		LATEST.put(player.method_5667(), new Entry(clean.length() > MAX_LENGTH ? clean.substring(0, MAX_LENGTH) : clean, System.currentTimeMillis()));
	}

	public static String describe(class_3222 player) {
		Entry entry = player == null ? null : LATEST.get(player.method_5667());
		if (entry == null) {
			return "";
		}
		long age = System.currentTimeMillis() - entry.at();
		return age > MAX_AGE_MILLIS ? "" : "What the player's screen showed " + Math.max(1L, age / 1000L) + "s ago: " + entry.summary();
	}

	public static void clearForPlayer(UUID playerId) {
		if (playerId != null) {
			LATEST.remove(playerId);
		}
	}
}
