package com.rentaren.corecompaion.companion;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Brings a following companion back to her owner by teleport: after she has been far behind for
 * a while, when the owner says they lost her, and when the owner changes dimension. A companion
 * told to stay, or busy with a job, is left where she is.
 */
public final class CompanionLostTeleportService {
    private static final double LOST_DISTANCE_SQUARED = 48.0D * 48.0D;
    private static final double NEARBY_DISTANCE_SQUARED = 24.0D * 24.0D;
    private static final int LOST_TICKS_BEFORE_TELEPORT = 200;
    private static final Pattern LOST_MESSAGE = Pattern.compile(
            ".*\\b(i lost you|lost you|where did you go|come back to me|teleport to me|tp to me|catch up|find me|i'?m lost|i am lost)\\b.*");
    /** Ticks each owner's companion has been lost, keyed by owner UUID. */
    private static final Map<UUID, Integer> LOST_TICKS = new ConcurrentHashMap<>();

    private CompanionLostTeleportService() {
    }

    /** Called every server tick of an owned or unowned companion. */
    public static void tick(CompanionEntity companion) {
        UUID ownerId = companion.getOwnerUuid();
        if (ownerId == null) {
            return;
        }
        class_3222 owner = companion.getOwner();
        boolean lost = owner != null && owner.method_5805() && !owner.method_7325() && canFollow(companion)
                && owner.method_51469() == companion.method_37908()
                && companion.method_5858(owner) > LOST_DISTANCE_SQUARED;
        if (!lost) {
            LOST_TICKS.remove(ownerId);
            return;
        }
        if (LOST_TICKS.merge(ownerId, 1, Integer::sum) < LOST_TICKS_BEFORE_TELEPORT) {
            return;
        }
        LOST_TICKS.remove(ownerId);
        teleportToPlayer(companion, owner);
        owner.method_7353(class_2561.method_43470(companion.method_5476().getString() + " lost sight of you and caught up."), true);
    }

    /**
     * Consumes "I lost you" style messages when the companion is far away or in another
     * dimension. Anything else, or a companion already close, is left to the responder.
     */
    public static boolean handleChat(class_3222 player, String message) {
        if (player == null || message == null || !LOST_MESSAGE.matcher(message.toLowerCase(Locale.ROOT)).matches()) {
            return false;
        }
        Optional<CompanionEntity> found = CompanionManager.getFor(player);
        if (found.isEmpty()) {
            return false;
        }
        CompanionEntity companion = found.get();
        if (companion.method_37908() == player.method_51469() && companion.method_5858(player) <= NEARBY_DISTANCE_SQUARED) {
            return false;
        }
        String name = companion.method_5476().getString();
        if (companion.isStaying()) {
            player.method_7353(class_2561.method_43470(name + " is staying where you left her. Use /corecompaion recall to bring her back.")
                    .method_27692(class_124.field_1054), false);
            return true;
        }
        teleportToPlayer(companion, player);
        LOST_TICKS.remove(player.method_5667());
        player.method_7353(class_2561.method_43470(name + " found her way back to you.").method_27692(class_124.field_1060), false);
        return true;
    }

    public static void followOwnerAcrossWorldChange(class_3222 player) {
        CompanionManager.getFor(player).ifPresent(companion -> {
            if (companion.method_37908() != player.method_51469() && canFollow(companion)) {
                teleportToPlayer(companion, player);
            }
        });
    }

    public static void clearForPlayer(UUID playerId) {
        if (playerId != null) {
            LOST_TICKS.remove(playerId);
        }
    }

    static void teleportToPlayer(CompanionEntity companion, class_3222 player) {
        class_243 spot = spotBeside(player);
        companion.method_5942().method_6340();
        companion.method_48105(player.method_51469(), spot.field_1352, spot.field_1351, spot.field_1350, Set.of(), player.method_36454(), 0.0F, false);
    }

    /** A point 1.5 blocks to the player's right. */
    static class_243 spotBeside(class_3222 player) {
        class_2350 side = player.method_5735().method_10170();
        return player.method_19538().method_1031(side.method_10148() * 1.5D, 0.0D, side.method_10165() * 1.5D);
    }

    private static boolean canFollow(CompanionEntity companion) {
        return companion.method_5805() && !companion.isStaying() && !companion.isBusyWithAction()
                && !companion.isLeadingPlayer() && !companion.isShoulderCarried() && !companion.method_5765();
    }
}
