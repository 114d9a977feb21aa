package com.rentaren.corecompaion.event;

import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.interaction.InteractionHandler;
import com.rentaren.corecompaion.interaction.RelationshipLevel;

import net.minecraft.class_2244;
import net.minecraft.class_2338;
import net.minecraft.class_2383;
import net.minecraft.class_2680;
import net.minecraft.class_2742;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Puts an owned companion to bed when her owner lies down: in a free bed next to the owner's, or,
 * at DATING or closer, in the owner's own bed. The entity keeps the cuddle going and ends it when
 * the owner gets up.
 */
public final class CompanionSleepCoordinator {
	private static final int CHECK_INTERVAL_TICKS = 10;
	private static final double REACH_SQUARED = 16.0D * 16.0D;
	private static final int BED_SEARCH_RADIUS = 3;
	private static int ticks;

	private CompanionSleepCoordinator() {
	}

	public static void tick(MinecraftServer server) {
		if (++ticks % CHECK_INTERVAL_TICKS != 0) {
			return;
		}
		for (class_3222 player : server.method_3760().method_14571()) {
			if (!player.method_6113()) {
				continue;
			}
			CompanionManager.getFor(player).ifPresent(companion -> tuckIn(player, companion));
		}
	}

	private static void tuckIn(class_3222 player, CompanionEntity companion) {
		if (companion.isBedCuddlingWith(player) || companion.method_37908() != player.method_51469()
				|| companion.method_5858(player) > REACH_SQUARED || companion.isStaying() || companion.isBusyWithAction()) {
			return;
		}
		class_2338 ownerBed = player.method_18398().orElse(null);
		if (ownerBed == null) {
			return;
		}
		class_3218 world = player.method_51469();
		class_2338 ownerHead = bedHead(world, ownerBed);
		class_2338 besideHead = null;
		for (class_2338 pos : class_2338.method_10097(ownerBed.method_10069(-BED_SEARCH_RADIUS, -1, -BED_SEARCH_RADIUS),
				ownerBed.method_10069(BED_SEARCH_RADIUS, 1, BED_SEARCH_RADIUS))) {
			class_2338 head = bedHead(world, pos);
			if (head != null && !head.equals(ownerHead) && !Boolean.TRUE.equals(world.method_8320(head).method_11654(class_2244.field_9968))) {
				besideHead = head.method_10062();
				break;
			}
		}
		if (besideHead != null) {
			companion.startBedCuddle(player, besideHead, false);
		} else if (ownerHead != null && InteractionHandler.relationshipLevelFor(companion, player).isAtLeast(RelationshipLevel.DATING)) {
			companion.startBedCuddle(player, ownerHead, true);
		}
	}

	/** The head half of the bed at pos, or null when pos is no bed. */
	private static class_2338 bedHead(class_3218 world, class_2338 pos) {
		class_2680 state = world.method_8320(pos);
		if (!(state.method_26204() instanceof class_2244)) {
			return null;
		}
		return state.method_11654(class_2244.field_9967) == class_2742.field_12560
			? pos.method_10062()
			: pos.method_10093(state.method_11654(class_2383.field_11177));
	}
}
