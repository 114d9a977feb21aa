/*
 * Keeps each player's one owned companion reachable across worlds by caching only its entity UUID
 * in a concurrent map. When the cached id no longer resolves to a live, owned entity, the code
 * scans the companions of every loaded world instead. Spawning, bonding, removal and the login
 * greeting all go through getFor first, and each writes the cache when it succeeds. A companion
 * spawned at login is recorded with its time, and refreshConfiguredNames later removes it if the
 * player's earlier companion loads within the grace period. Village population places unowned,
 * randomly named candidates around a nearby loaded village.
 */
package com.rentaren.corecompaion.companion;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.entity.ModEntities;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_1923;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5575;
import net.minecraft.class_7045;
import net.minecraft.server.MinecraftServer;

/**
 * Maps each player to the one companion they own. Only entity UUIDs are cached, because a
 * companion that changes worlds becomes a new entity object with the same UUID.
 */
public final class CompanionManager {
    /**
     * Player UUID to companion entity UUID. An entry only gives getFor a place to look first, and
     * getFor removes it when it no longer points to a live companion owned by that player.
     */
    private static final Map<UUID, UUID> OWNED = new ConcurrentHashMap<>();
    /**
     * Companions spawned at login because the owned one was not loaded yet, with their spawn time.
     * If the real one loads within the grace period, the stand-in is removed.
     */
    private static final Map<UUID, Long> LOGIN_SPAWNED = new ConcurrentHashMap<>();
    /**
     * Login-spawned entries older than this are pruned at the start of every
     * refreshConfiguredNames pass, so only a recent login spawn can be replaced.
     */
    private static final long LOGIN_SPAWN_GRACE_MILLIS = 15_000L;
    private static final int VILLAGE_SEARCH_RADIUS = 16;
    /**
     * Horizontal distance in blocks, compared squared: 256 becomes 65536.
     */
    private static final double VILLAGE_MAX_DISTANCE = 256.0D;
    /**
     * The wanted number of living village-spawned companions around one village; only the
     * shortfall is spawned.
     */
    private static final int VILLAGE_CANDIDATES = 2;
    private static final double VILLAGE_CANDIDATE_RADIUS = 64.0D;
    private static final String[] FEMALE_NAMES = {"Mira", "Elin", "Saya", "Lena", "Aria", "Yuna"};
    private static final String[] MALE_NAMES = {"Ren", "Theo", "Kaito", "Aren", "Luka", "Soren"};

    private CompanionManager() {
    }

    /** The player's owned, living companion in any loaded world. */
    public static Optional<CompanionEntity> getFor(class_3222 player) {
        // A server is required because every loaded world may be searched.
        if (player == null || player.method_5682() == null) {
            return Optional.empty();
        }
        UUID playerId = player.method_5667();
        MinecraftServer server = player.method_5682();
        UUID cached = OWNED.get(playerId);
        if (cached != null) {
            // Each world is tried because after a world change the same companion exists elsewhere
            // under the same UUID.
            for (class_3218 world : server.method_3738()) {
                if (world.method_14190(cached) instanceof CompanionEntity companion && ownedLive(companion, playerId)) {
                    return Optional.of(companion);
                }
            }
            // The cached id is unloaded, dead or owned by someone else, so the entry is dropped
            // before the full scan.
            OWNED.remove(playerId);
        }
        // The first live companion owned by the player wins and is cached, in the order the server
        // lists its worlds.
        for (class_3218 world : server.method_3738()) {
            for (CompanionEntity companion : companions(world)) {
                if (ownedLive(companion, playerId)) {
                    OWNED.put(playerId, companion.method_5667());
                    return Optional.of(companion);
                }
            }
        }
        return Optional.empty();
    }

    public static Optional<CompanionEntity> findNearestVillageCandidate(class_3222 player, double radius) {
        if (player == null) {
            return Optional.empty();
        }
        // The box grown by radius also reaches its corners, so each candidate's squared distance
        // is checked as well; with radius 8, only candidates within 64 squared pass.
        double maxDistanceSquared = radius * radius;
        return player.method_51469().method_8390(CompanionEntity.class, player.method_5829().method_1014(radius),
                        companion -> companion.method_5805() && companion.isUnownedVillageCandidate()
                                && companion.method_5858(player) <= maxDistanceSquared)
                .stream()
                .min(Comparator.comparingDouble(companion -> companion.method_5858(player)));
    }

    public static Optional<CompanionEntity> getForOrNearestVillageCandidate(class_3222 player, double radius) {
        // An owned companion takes priority; the village search runs only when the player owns
        // none.
        return getFor(player).or(() -> findNearestVillageCandidate(player, radius));
    }

    /**
     * Brings an existing companion to the player, or spawns a new owned one beside them. Throws
     * when the world refuses the entity.
     */
    public static void spawnFor(class_3222 player) {
        // An existing companion anywhere is moved to the player instead of being duplicated.
        Optional<CompanionEntity> existing = getFor(player);
        if (existing.isPresent()) {
            CompanionLostTeleportService.teleportToPlayer(existing.get(), player);
            return;
        }
        class_3218 world = player.method_51469();
        CompanionEntity companion = new CompanionEntity(ModEntities.COMPANION, world);
        class_243 spot = CompanionLostTeleportService.spotBeside(player);
        // She faces the same yaw as the player, with zero pitch.
        companion.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, player.method_36454(), 0.0F);
        companion.setOwner(player);
        companion.method_5665(class_2561.method_43470(CoreCompaionMod.config().companionName()));
        // The cache is written only after the world accepts the entity, so a refusal leaves no
        // entry for an entity that was never added.
        if (!world.method_8649(companion)) {
            throw new IllegalStateException("The world refused to add the companion.");
        }
        OWNED.put(player.method_5667(), companion.method_5667());
    }

    public static void ensureSpawnedFor(class_3222 player) {
        // Unlike spawnFor, this never teleports a companion that already exists.
        if (getFor(player).isEmpty()) {
            spawnFor(player);
        }
    }

    public static boolean removeFor(class_3222 player) {
        Optional<CompanionEntity> companion = getFor(player);
        companion.ifPresent(entity -> {
            // Her transient interactions end before she is discarded.
            entity.stopTransientInteractionsForRemoval("The companion was sent away by command.");
            entity.method_31472();
        });
        // The entry is dropped even when no companion was found, clearing any stale id; the result
        // is true only when one was actually removed.
        if (player != null) {
            OWNED.remove(player.method_5667());
        }
        return companion.isPresent();
    }

    /**
     * A bonded player whose companion is not loaded gets one right away, so the login greeting has
     * someone to speak; the companion waves when she is close.
     */
    public static void startLoginGreeting(class_3222 player) {
        if (player == null) {
            return;
        }
        // A companion is spawned only when none is loaded, auto-spawn is on, the player has chosen
        // a start mode, and that mode is not the village start.
        if (getFor(player).isEmpty() && CoreCompaionMod.config().autoSpawnEnabled() && CompanionStartMode.chosenFor(player)
                && !CompanionStartMode.villageStartFor(player)) {
            try {
                spawnFor(player);
                // Recording her UUID with the spawn time lets a later refresh replace her if the
                // player's earlier companion loads within 15 seconds.
                getFor(player).ifPresent(companion -> LOGIN_SPAWNED.put(companion.method_5667(), System.currentTimeMillis()));
            } catch (RuntimeException error) {
                CoreCompaionMod.LOGGER.warn("Could not bring the companion back for {}.", player.method_5477().getString(), error);
            }
        }
        getFor(player).ifPresent(companion -> {
            // She waves for 40 ticks only when she is in the player's world and within 16 blocks,
            // 256 being the squared distance.
            if (companion.method_37908() == player.method_51469() && companion.method_5858(player) <= 256.0D) {
                companion.startEmote("wave", 40);
            }
        });
    }

    /**
     * Sets an unowned companion's owner. Fails for an owned or dead companion, or when the player
     * already has another one.
     */
    public static boolean bondWithPlayer(class_3222 player, CompanionEntity companion) {
        // Any companion that already has an owner is refused, even one owned by this same player.
        if (player == null || companion == null || !companion.method_5805() || companion.getOwnerUuid() != null) {
            return false;
        }
        Optional<CompanionEntity> current = getFor(player);
        // A player who already has a different live companion cannot bond a second one.
        if (current.isPresent() && current.get() != companion) {
            return false;
        }
        companion.setOwner(player);
        companion.markVillageMet();
        OWNED.put(player.method_5667(), companion.method_5667());
        return true;
    }

    /**
     * Names the players' own companions after the config, and drops a login stand-in once the real
     * companion has loaded. Village companions keep their own names.
     */
    public static void refreshConfiguredNames(MinecraftServer server) {
        if (server == null) {
            return;
        }
        String name = CoreCompaionMod.config().companionName();
        long now = System.currentTimeMillis();
        // Pruning comes first, so a login spawn older than the grace period is never removed
        // below.
        LOGIN_SPAWNED.values().removeIf(spawnedAt -> now - spawnedAt > LOGIN_SPAWN_GRACE_MILLIS);
        for (class_3218 world : server.method_3738()) {
            for (CompanionEntity companion : companions(world)) {
                UUID ownerId = companion.getOwnerUuid();
                if (ownerId == null || !companion.method_5805()) {
                    continue;
                }
                UUID cached = OWNED.get(ownerId);
                // This applies when a live companion's UUID differs from the player's cached one
                // and the cached one is a recent login spawn. The login spawn is then discarded in
                // every world, and the cache moves to this companion. Removing the entry from
                // LOGIN_SPAWNED makes the swap happen at most once per login spawn.
                if (cached != null && !cached.equals(companion.method_5667()) && LOGIN_SPAWNED.remove(cached) != null) {
                    for (class_3218 other : server.method_3738()) {
                        if (other.method_14190(cached) instanceof CompanionEntity standIn) {
                            standIn.stopTransientInteractionsForRemoval("The companion's earlier self arrived.");
                            standIn.method_31472();
                        }
                    }
                    OWNED.put(ownerId, companion.method_5667());
                }
                // Only companions not spawned in villages whose name differs are renamed, so an
                // unchanged name is not set again on every pass.
                if (!companion.isVillageSpawned() && !name.equals(companion.method_5476().getString())) {
                    companion.method_5665(class_2561.method_43470(name));
                }
            }
        }
    }

    public static void clearCacheForPlayer(UUID playerId) {
        if (playerId != null) {
            OWNED.remove(playerId);
        }
    }

    /**
     * Places unowned candidates near the nearest village within reach. True when the village has
     * its candidates (placed now or earlier), false when there is no loaded village nearby.
     */
    public static boolean populateNearbyVillageFor(class_3222 player) {
        if (player == null) {
            return false;
        }
        class_3218 world = player.method_51469();
        class_2338 origin = player.method_24515();
        class_2338 village = world.method_8487(class_7045.field_37045, origin, VILLAGE_SEARCH_RADIUS, false);
        if (village == null) {
            return false;
        }
        // Only the horizontal offset counts; height is ignored.
        double dx = village.method_10263() - origin.method_10263();
        double dz = village.method_10260() - origin.method_10260();
        // For example, dx 200 and dz 200 give 80000, which is more than 65536, so that village is
        // rejected; the village's chunk must also be loaded.
        if (dx * dx + dz * dz > VILLAGE_MAX_DISTANCE * VILLAGE_MAX_DISTANCE || !world.method_37116(class_1923.method_37232(village))) {
            return false;
        }
        // The center sits in the middle of the village block at the heightmap's surface height
        // there.
        class_243 center = new class_243(village.method_10263() + 0.5D, world.method_8624(class_2902.class_2903.field_13203, village.method_10263(), village.method_10260()), village.method_10260() + 0.5D);
        double radius = VILLAGE_CANDIDATE_RADIUS;
        // Living village-spawned companions within 64 blocks horizontally and 48 vertically are
        // counted, owned or not, so bonded ones still fill the village's quota.
        List<CompanionEntity> present = world.method_8390(CompanionEntity.class,
                new class_238(center.field_1352 - radius, center.field_1351 - 48.0D, center.field_1350 - radius,
                        center.field_1352 + radius, center.field_1351 + 48.0D, center.field_1350 + radius),
                companion -> companion.method_5805() && companion.isVillageSpawned());
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // With one present, one more is spawned; with two or more, none is spawned and the result
        // is still true.
        for (int i = present.size(); i < VILLAGE_CANDIDATES; i++) {
            // The bounds give offsets from -8 to 8 inclusive around the village block.
            int x = village.method_10263() + random.nextInt(-8, 9);
            int z = village.method_10260() + random.nextInt(-8, 9);
            int y = world.method_8624(class_2902.class_2903.field_13203, x, z);
            CompanionEntity candidate = new CompanionEntity(ModEntities.COMPANION, world);
            boolean female = random.nextBoolean();
            candidate.method_5808(x + 0.5D, y, z + 0.5D, random.nextFloat() * 360.0F, 0.0F);
            candidate.setVillageSpawned(true);
            candidate.setVillageRole(female ? "female" : "male");
            // The skin number runs from 1 to 10, and 1 maps to the unnumbered file: "skin_f.png",
            // while 3 gives "skin_f3.png".
            int skin = 1 + random.nextInt(10);
            candidate.setSkinVariant((female ? "skin_f" : "skin_m") + (skin == 1 ? "" : String.valueOf(skin)) + ".png");
            String[] names = female ? FEMALE_NAMES : MALE_NAMES;
            candidate.method_5665(class_2561.method_43470(names[random.nextInt(names.length)]));
            // Candidates added earlier in this loop stay in the world when a later one is refused.
            if (!world.method_8649(candidate)) {
                throw new IllegalStateException("The world refused to add a village companion.");
            }
        }
        return true;
    }

    private static List<CompanionEntity> companions(class_3218 world) {
        // A copied snapshot lets callers discard companions while they iterate.
        return List.copyOf(world.method_18198(class_5575.method_31795(CompanionEntity.class), companion -> true));
    }

    private static boolean ownedLive(CompanionEntity companion, UUID playerId) {
        // A companion with no owner never matches, because the player's UUID is compared against
        // it.
        return companion.method_5805() && playerId.equals(companion.getOwnerUuid());
    }
}
