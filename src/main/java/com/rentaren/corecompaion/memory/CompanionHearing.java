package com.rentaren.corecompaion.memory;

import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.minecraft.class_1588;
import net.minecraft.class_3222;

/**
 * The companion listens around the player: hostile kinds she newly hears nearby are noted as
 * companion events. Runs every 100 ticks per player.
 */
public final class CompanionHearing {
	private static final double HEARING_RADIUS = 16.0D;
	private static final double COMPANION_RANGE_SQUARED = 32.0D * 32.0D;
	/** The hostile kinds heard at the last check, so each is noted once while it stays around. */
	private static final Map<UUID, Set<String>> HEARD = new ConcurrentHashMap<>();

	private CompanionHearing() {
	}

	public static void tick(class_3222 player) {
		CompanionEntity companion = CompanionManager.getFor(player).orElse(null);
		if (companion == null || companion.method_37908() != player.method_51469() || companion.method_5858(player) > COMPANION_RANGE_SQUARED) {
			HEARD.remove(player.method_5667());
			return;
		}
		Set<String> heard = player.method_51469().method_8390(class_1588.class, player.method_5829().method_1014(HEARING_RADIUS),
				mob -> mob.method_5805() && mob.method_5858(player) <= HEARING_RADIUS * HEARING_RADIUS)
			.stream()
			.map(mob -> mob.method_5477().getString())
			.collect(Collectors.toSet());
		Set<String> before = HEARD.getOrDefault(player.method_5667(), Set.of());
		for (String kind : heard) {
			if (!before.contains(kind)) {
				CompanionPersistentMemory.rememberCompanionEvent(companion, "HEARD_HOSTILE",
					"The companion heard a " + kind + " close to the player.", 40);
			}
		}
		HEARD.put(player.method_5667(), heard);
	}

	public static void clearForPlayer(UUID playerId) {
		if (playerId != null) {
			HEARD.remove(playerId);
		}
	}
}
