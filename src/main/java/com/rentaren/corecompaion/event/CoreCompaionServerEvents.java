/*
 * Connects the mod's server-side behaviour to Fabric events for joins, disconnects, chat,
 * dimension changes, block use and breaking, attacks, damage, kills, deaths, server ticks, saves
 * and shutdown, and passes each to the companion, memory, reaction and responder services. A join
 * either schedules a character-setup prompt or starts the greeting, a model pull and an optional
 * village population attempt. A disconnect clears per-player state across the services and saves
 * dirty data. The end-of-tick handler advances a shared counter that gates periodic work by modulo
 * and drives the village population retry queue. Two concurrent maps keyed by player UUID hold
 * that queue and each player's last scan chunk and tick.
 */
package com.rentaren.corecompaion.event;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.companion.CompanionCharacterSetupService;
import com.rentaren.corecompaion.companion.CompanionDeathRecoveryService;
import com.rentaren.corecompaion.companion.CompanionLostTeleportService;
import com.rentaren.corecompaion.companion.CompanionManager;
import com.rentaren.corecompaion.companion.CompanionStartMode;
import com.rentaren.corecompaion.debug.CompanionDebugService;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.interaction.InteractionCooldowns;
import com.rentaren.corecompaion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompaion.interaction.PairedEmoteLock;
import com.rentaren.corecompaion.interaction.RelationshipPerkService;
import com.rentaren.corecompaion.memory.CompanionHearing;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;
import com.rentaren.corecompaion.memory.VisionContextStore;
import com.rentaren.corecompaion.memory.WorldAwareness;
import com.rentaren.corecompaion.network.CoreCompaionNetworking;
import com.rentaren.corecompaion.ollama.CompanionMemorySummaryService;
import com.rentaren.corecompaion.ollama.CompanionSpeechThrottle;
import com.rentaren.corecompaion.ollama.ConversationMemory;
import com.rentaren.corecompaion.ollama.CoreCompaionResponder;
import com.rentaren.corecompaion.ollama.OllamaModelPullService;
import com.rentaren.corecompaion.ollama.OllamaSetupNotice;
import com.rentaren.corecompaion.reaction.PassiveReactionService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1269;
import net.minecraft.class_1282;
import net.minecraft.class_1923;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class CoreCompaionServerEvents {
	/**
	 * The first attempt runs on the 21st tick after a join: the countdown goes 20 to 0 over 20
	 * ticks, then the attempt fires on the next tick.
	 */
	private static final int VILLAGE_POPULATION_INITIAL_DELAY_TICKS = 20;
	/**
	 * After a failed attempt the entry waits 40 ticks, so the next try comes 41 ticks later.
	 */
	private static final int VILLAGE_POPULATION_RETRY_DELAY_TICKS = 40;
	/**
	 * Counts both failed attempts and thrown exceptions, so a player gets at most five attempts.
	 * The entry is dropped after the fifth failure.
	 */
	private static final int VILLAGE_POPULATION_MAX_ATTEMPTS = 5;
	/**
	 * A periodic scan in the same chunk is skipped until this many ticks have passed since the
	 * last scan, whichever path recorded it.
	 */
	private static final int VILLAGE_POPULATION_PERIODIC_RECHECK_TICKS = 1200;
	/**
	 * Counts END_SERVER_TICK callbacks. It is shared by the modulo cadences and the scan
	 * timestamps.
	 */
	private static final AtomicInteger TICKS = new AtomicInteger();
	/**
	 * A ConcurrentHashMap lets the tick loop put and remove entries while iterating keySet without
	 * a ConcurrentModificationException.
	 */
	private static final Map<UUID, PendingVillagePopulation> PENDING_VILLAGE_POPULATIONS = new ConcurrentHashMap<>();
	/**
	 * Written by both the retry queue and the periodic 200-tick check, so either one holds off the
	 * other in the same chunk.
	 */
	private static final Map<UUID, VillagePopulationScan> RECENT_VILLAGE_POPULATION_SCANS = new ConcurrentHashMap<>();

	private CoreCompaionServerEvents() {
	}

	public static void register() {
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			class_3222 player = handler.method_32311();
			// The login memory is captured here and later handed to playerLoggedIn, once the model
			// pull finishes.
			CompanionPersistentMemory.LoginMemory loginMemory = CompanionPersistentMemory.rememberLogin(player);
			CompanionPersistentMemory.rememberExploration(player, WorldAwareness.biomeId(player));
			if (CompanionCharacterSetupService.isSetupNeeded(player)) {
				UUID setupPlayerId = player.method_5667();
				// Only the UUID is captured, and the player is looked up again after 1200 ms,
				// because they may have left. server.execute moves the prompt back from the
				// delayed executor's thread to the server thread.
				CompletableFuture.delayedExecutor(1200L, TimeUnit.MILLISECONDS).execute(() -> server.execute(() -> {
					class_3222 setupPlayer = server.method_3760().method_14602(setupPlayerId);
					if (setupPlayer != null && !setupPlayer.method_14239()) {
						CompanionCharacterSetupService.promptIfNeeded(setupPlayer);
					}
				}));
				// While setup is needed, the greeting, village queue and model pull are all
				// skipped for this join.
				return;
			}
			CompanionManager.startLoginGreeting(player);
			if (CoreCompaionMod.config().autoSpawnEnabled() && CompanionStartMode.villageStartFor(player)) {
				// The join is only queued here; processPendingVillagePopulations makes the actual
				// attempt after the initial delay.
				PENDING_VILLAGE_POPULATIONS.put(player.method_5667(), new PendingVillagePopulation(VILLAGE_POPULATION_INITIAL_DELAY_TICKS, 0));
			}
			OllamaModelPullService.pullOnJoin(player)
				.thenAccept(modelReady -> server.execute(() -> {
					if (Boolean.TRUE.equals(modelReady)
						&& !player.method_14239()
						&& CompanionManager.getFor(player).isPresent()) {
						CoreCompaionResponder.playerLoggedIn(player, loginMemory);
					}
				}));
		});

		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			class_3222 player = handler.method_32311();
			// Dropping both entries stops stale retries and scan timestamps from outliving the
			// session. The pending loop would also discard the entry once the lookup returned
			// null.
			PENDING_VILLAGE_POPULATIONS.remove(player.method_5667());
			RECENT_VILLAGE_POPULATION_SCANS.remove(player.method_5667());
			PairedEmoteLock.stopForPlayer(player);
			// Owner-bound interactions are stopped while the companion can still be found, before
			// the services below clear their per-player state.
			CompanionManager.getFor(player).ifPresent(companion -> {
				companion.stopOwnerBoundInteractions(player, "The player disconnected, so the companion stopped the interaction.", true);
				PassiveReactionService.clearForPlayer(player.method_5667(), companion.method_5667());
			});
			CompanionHearing.clearForPlayer(player.method_5667());
			CoreCompaionResponder.clearForPlayer(player.method_5667());
			OllamaSetupNotice.clearForPlayer(player.method_5667());
			CompanionSpeechThrottle.clearForPlayer(player.method_5667());
			ConversationMemory.clear(player.method_5667());
			CoreCompaionNetworking.clearForPlayer(player.method_5667());
			InteractionCooldowns.clearForPlayer(player.method_5667());
			RelationshipPerkService.clearForPlayer(player.method_5667());
			VisionContextStore.clearForPlayer(player.method_5667());
			CompanionLostTeleportService.clearForPlayer(player.method_5667());
			CompanionManager.clearCacheForPlayer(player.method_5667());
			// The logout is recorded before saveIfDirty so it is part of this save.
			CompanionPersistentMemory.rememberLogout(player);
			CompanionPersistentMemory.saveIfDirty();
			InteractionRelationshipTracker.saveIfDirty();
		});

		// Plain chat is answered like /corecompaion ask when respondToNormalChat is on.
		ServerMessageEvents.CHAT_MESSAGE.register((message, sender, params) -> {
			String text = message.method_46291().getString().trim();
			// Blank or whitespace-only messages are ignored, as is all chat when normalChatEnabled
			// is off.
			if (CoreCompaionMod.config().normalChatEnabled() && !text.isEmpty()) {
				sender.method_5682().execute(() -> {
					// The lost-teleport service gets the message first. When it returns true, the
					// message is not sent on to the responder.
					if (!CompanionLostTeleportService.handleChat(sender, text)) {
						CoreCompaionResponder.ask(sender, text, true);
					}
				});
			}
		});

		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
			PairedEmoteLock.stopForPlayer(player);
			CompanionManager.getFor(player).ifPresent(companion ->
				companion.stopOwnerBoundInteractions(player, "The player changed dimensions, so the companion stopped the interaction.", true)
			);
			CompanionPersistentMemory.rememberExploration(player, WorldAwareness.biomeId(player));
			// Interactions are stopped and exploration recorded before the companion is asked to
			// follow into the new world.
			CompanionLostTeleportService.followOwnerAcrossWorldChange(player);
		});

		PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
			if (player instanceof class_3222 serverPlayer) {
				CompanionPersistentMemory.rememberPlayerMined(serverPlayer, state, pos.method_10062());
				PassiveReactionService.playerMined(serverPlayer, state, pos.method_10062());
			}
		});

		UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
			if (!world.method_8608() && player instanceof class_3222 serverPlayer) {
				PassiveReactionService.playerUsedBlockForBuilding(
					serverPlayer,
					player.method_5998(hand),
					hitResult.method_17777().method_10093(hitResult.method_17780())
				);
			}
			// The same class_1269.field_5811 is returned whether or not the reaction ran, so this
			// listener reports alike on every path.
			return class_1269.field_5811;
		});

		AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
			if (!world.method_8608() && player instanceof class_3222 serverPlayer) {
				PassiveReactionService.playerAttackedEntity(serverPlayer, entity);
			}
			// Like the block-use listener, this returns the same value on every path.
			return class_1269.field_5811;
		});

		ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamageTaken, damageTaken, blocked) -> {
			// Hits from this player's own companion are excluded. Otherwise damageTaken is used
			// when positive, else baseDamageTaken; for example 0.0 taken with a base of 4.0
			// reports 4.0. Blocked hits still reach passive reactions but not relationship perks.
			if (entity instanceof class_3222 player && !isOwnedCompanionDamage(source, player)) {
				float effectiveDamage = damageTaken > 0.0F ? damageTaken : baseDamageTaken;
				PassiveReactionService.playerDamaged(player, source, effectiveDamage, blocked);
				if (!blocked) {
					RelationshipPerkService.playerDamaged(player, effectiveDamage);
				}
			}
		});

		ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((world, entity, killedEntity) -> {
			if (entity instanceof class_3222 player) {
				PassiveReactionService.playerKilledEntity(player, killedEntity);
			}
		});

		ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
			// The death is recorded first, then paired emotes and owner-bound interactions are
			// stopped, and only then is death recovery started.
			if (entity instanceof class_3222 player) {
				CompanionPersistentMemory.rememberPlayerDeath(player, damageSource.method_5506(player));
				PairedEmoteLock.stopForPlayer(player);
				CompanionManager.getFor(player).ifPresent(companion ->
					companion.stopOwnerBoundInteractions(player, "The player died, so the companion stopped the interaction.")
				);
				CompanionDeathRecoveryService.onOwnerDeath(player);
			} else if (entity instanceof CompanionEntity companion) {
				companion.stopTransientInteractionsForRemoval("The companion died, so her active interaction state was cleared.");
				CompanionPersistentMemory.rememberCompanionDeath(companion);
			}
		});

		ServerTickEvents.END_SERVER_TICK.register(server -> {
			// Cadences run every 20, 40, 100, 200 and 1200 ticks. On a tick such as 1200, all of
			// them run in the order below.
			int ticks = TICKS.incrementAndGet();
			CompanionSleepCoordinator.tick(server);
			processPendingVillagePopulations(server);
			CompanionDebugService.tick(server);
			PairedEmoteLock.tick(server);
			if (ticks % 20 == 0) {
				CompanionManager.refreshConfiguredNames(server);
			}
			if (ticks % 100 == 0) {
				for (class_3222 player : server.method_3760().method_14571()) {
					CompanionHearing.tick(player);
				}
			}
			if (ticks % 40 == 0) {
				for (class_3222 player : server.method_3760().method_14571()) {
					PassiveReactionService.maybeAskToSlowDown(player);
				}
			}
			if (ticks % 200 == 0) {
				for (class_3222 player : server.method_3760().method_14571()) {
					String biomeId = WorldAwareness.biomeId(player);
					CompanionPersistentMemory.rememberExploration(player, biomeId);
					PassiveReactionService.playerExploredBiome(player, biomeId);
					PassiveReactionService.tickAmbient(player);
					if (CoreCompaionMod.config().autoSpawnEnabled() && CompanionStartMode.villageStartFor(player)) {
						// This periodic scan goes through maybePopulateNearbyVillage, which skips
						// a recent scan in the same chunk.
						maybePopulateNearbyVillage(player, ticks);
					}
				}
			}
			// Recomputed every tick, so config changes take effect at once. For example, 300
			// seconds gives 6000 ticks, and 0 or less falls back to 20 ticks.
			int memorySummaryIntervalTicks = Math.max(20, CoreCompaionMod.config().memorySummaryIntervalSecondsValue() * 20);
			if (CoreCompaionMod.config().memorySummariesEnabled() && ticks % memorySummaryIntervalTicks == 0) {
				for (class_3222 player : server.method_3760().method_14571()) {
					CompanionMemorySummaryService.tick(player);
				}
			}
			if (ticks % 1200 == 0) {
				// Saves on a fixed 1200-tick cadence, on top of the disconnect, world save and
				// shutdown saves.
				CompanionPersistentMemory.saveIfDirty();
				InteractionRelationshipTracker.saveIfDirty();
			}
		});

		ServerLifecycleEvents.BEFORE_SAVE.register((server, flush, force) -> {
			CompanionPersistentMemory.saveIfDirty();
			InteractionRelationshipTracker.saveIfDirty();
		});

		ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
			// The queues are cleared before the final save so that no population attempt is left
			// pending across a stop.
			PENDING_VILLAGE_POPULATIONS.clear();
			RECENT_VILLAGE_POPULATION_SCANS.clear();
			CompanionPersistentMemory.saveIfDirty();
			InteractionRelationshipTracker.saveIfDirty();
		});
	}

	private static boolean isOwnedCompanionDamage(class_1282 source, class_3222 player) {
		// Returns true when either entity the source reports is a CompanionEntity owned by this
		// player. Checking both covers a hit from either entity.
		if (source.method_5529() instanceof CompanionEntity companion && companion.isOwnedBy(player.method_5667())) {
			return true;
		}

		return source.method_5526() instanceof CompanionEntity companion && companion.isOwnedBy(player.method_5667());
	}

	private static void processPendingVillagePopulations(MinecraftServer server) {
		for (UUID playerUuid : PENDING_VILLAGE_POPULATIONS.keySet()) {
			// get can return null if the entry was removed after keySet produced the key, so such
			// keys are skipped.
			PendingVillagePopulation pending = PENDING_VILLAGE_POPULATIONS.get(playerUuid);
			if (pending == null) {
				continue;
			}

			if (pending.ticksUntilAttempt() > 0) {
				// The records are immutable, so each countdown step replaces the entry with a new
				// record one tick lower.
				PENDING_VILLAGE_POPULATIONS.put(playerUuid, new PendingVillagePopulation(pending.ticksUntilAttempt() - 1, pending.attempts()));
				continue;
			}

			class_3222 player = server.method_3760().method_14602(playerUuid);
			// The entry is dropped rather than retried when the player cannot be found,
			// method_14239 is true, auto-spawn is off or the player is no longer on a village
			// start.
			if (player == null || player.method_14239() || !CoreCompaionMod.config().autoSpawnEnabled() || !CompanionStartMode.villageStartFor(player)) {
				PENDING_VILLAGE_POPULATIONS.remove(playerUuid);
				continue;
			}

			try {
				// The scan is recorded before populating, so the 200-tick periodic check leaves
				// this chunk alone for the next 1200 ticks.
				rememberVillagePopulationScan(player, TICKS.get());
				boolean populated = CompanionManager.populateNearbyVillageFor(player);
				if (populated) {
					PENDING_VILLAGE_POPULATIONS.remove(playerUuid);
					continue;
				}

				// For example, a first failure makes attempts 1 and waits 40 ticks; the fifth
				// failure makes it 5 and drops the entry.
				int attempts = pending.attempts() + 1;
				if (attempts >= VILLAGE_POPULATION_MAX_ATTEMPTS) {
					PENDING_VILLAGE_POPULATIONS.remove(playerUuid);
				} else {
					PENDING_VILLAGE_POPULATIONS.put(playerUuid, new PendingVillagePopulation(VILLAGE_POPULATION_RETRY_DELAY_TICKS, attempts));
				}
			} catch (Exception error) {
				int attempts = pending.attempts() + 1;
				if (attempts >= VILLAGE_POPULATION_MAX_ATTEMPTS) {
					PENDING_VILLAGE_POPULATIONS.remove(playerUuid);
					CoreCompaionMod.LOGGER.warn("Could not populate village companions near {} after {} attempts.", player.method_5477().getString(), attempts, error);
				} else {
					PENDING_VILLAGE_POPULATIONS.put(playerUuid, new PendingVillagePopulation(VILLAGE_POPULATION_RETRY_DELAY_TICKS, attempts));
					CoreCompaionMod.LOGGER.warn("Could not populate village companions near {}; retrying.", player.method_5477().getString(), error);
				}
			}
		}
	}

	private static void maybePopulateNearbyVillage(class_3222 player, int ticks) {
		// This path ignores the result of populateNearbyVillageFor and never queues retries. For
		// example, with a scan at tick 2000 in the same chunk, tick 3000 is skipped (1000 < 1200)
		// and tick 3200 scans.
		VillagePopulationScan previous = RECENT_VILLAGE_POPULATION_SCANS.get(player.method_5667());
		// The chunk is compared as a single long value, so any move into another chunk triggers a
		// new scan.
		long chunkPos = class_1923.method_37232(player.method_24515());
		if (previous != null
			&& previous.chunkPos() == chunkPos
			&& ticks - previous.tick() < VILLAGE_POPULATION_PERIODIC_RECHECK_TICKS) {
			return;
		}

		rememberVillagePopulationScan(player, ticks);
		CompanionManager.populateNearbyVillageFor(player);
	}

	private static void rememberVillagePopulationScan(class_3222 player, int ticks) {
		RECENT_VILLAGE_POPULATION_SCANS.put(
			player.method_5667(),
			new VillagePopulationScan(class_1923.method_37232(player.method_24515()), ticks)
		);
	}

	/**
	 * ticksUntilAttempt counts down once per server tick. attempts counts completed failures and
	 * thrown exceptions.
	 */
	private record PendingVillagePopulation(int ticksUntilAttempt, int attempts) {
	}

	/**
	 * Holds where and when the last scan happened, in TICKS units, for the recheck window.
	 */
	private record VillagePopulationScan(long chunkPos, int tick) {
	}
}
