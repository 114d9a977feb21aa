/*
 * An AI goal that makes the companion follow her owner. It may start once she is beyond the follow
 * distance, and it goes on while navigation's check stays false and she is beyond one block less.
 * On each tick she looks at the owner, and every ten ticks she either teleports beside the owner
 * when 12 or more blocks away or re-paths to them. followableOwner gates every stage. It returns
 * null when the owner is gone, spectating or in another world, and also when the companion is in
 * one of several other states. A standing follow order can replace the constructor's distance.
 */
package com.rentaren.corecompaion.entity.goal;

import com.rentaren.corecompaion.entity.CompanionEntity;
import java.util.EnumSet;
import net.minecraft.class_1352;
import net.minecraft.class_1408;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Walks after the owner once she is more than the follow distance away and stops one block
 * closer. From 12 blocks or more she teleports to a safe spot two to three blocks from the owner.
 */
public final class CompanionFollowOwnerGoal extends class_1352 {
    /**
     * This is 12 squared, compared against squared distance so no square root is needed.
     */
    private static final double TELEPORT_DISTANCE_SQ = 144.0;

    private final CompanionEntity companion;
    private final double speed;
    private final float distance;
    /**
     * Counts down to the next re-path.
     */
    private int repathTicks;

    public CompanionFollowOwnerGoal(CompanionEntity companion, double speed, float distance) {
        this.companion = companion;
        this.speed = speed;
        this.distance = distance;
        this.method_6265(EnumSet.of(class_1352.class_4134.field_18405, class_1352.class_4134.field_18406));
    }

    @Override
    public boolean method_6264() {
        class_3222 owner = followableOwner();
        float distance = distance();
        // Compares squared values. With a distance of 6 the goal starts only once she is more than
        // 6 blocks away.
        return owner != null && companion.method_5858(owner) > (double) distance * distance;
    }

    @Override
    public boolean method_6266() {
        class_3222 owner = followableOwner();
        // Stopping one block inside the start distance keeps the goal from flipping on and off at
        // the edge. The floor is 1, so distance 6 stops at 5 and distance 1.5 stops at 1.
        double stop = Math.max(1.0, distance() - 1.0);
        return owner != null && !companion.method_5942().method_6357() && companion.method_5858(owner) > stop * stop;
    }

    @Override
    public void method_6269() {
        // Zero makes the first tick's decrement reach -1, so the first path is planned straight
        // away.
        repathTicks = 0;
    }

    @Override
    public void method_6270() {
        // Runs both when the goal ends and after a teleport, so the companion does not carry on
        // along an old path.
        companion.method_5942().method_6340();
    }

    @Override
    public void method_6268() {
        class_3222 owner = followableOwner();
        if (owner == null) {
            return;
        }
        companion.method_5988().method_6226(owner, 10.0F, 30.0F);
        // She turns to look at the owner every tick but plans a route only every 10 ticks.
        if (--repathTicks > 0) {
            return;
        }
        repathTicks = 10;
        class_1408 navigation = companion.method_5942();
        // If she is far away but no safe spot is found, this falls through to normal
        // path-following.
        if (companion.method_5858(owner) >= TELEPORT_DISTANCE_SQ && teleportNear(owner)) {
            navigation.method_6340();
            return;
        }
        navigation.method_6335(owner, speed);
    }

    /** A standing follow order's distance, else the goal's own. */
    private float distance() {
        int ordered = companion.getActionController().followDistance();
        // A positive ordered distance wins, so an order of 4 gives 4. Zero or less uses the
        // constructor value.
        return ordered > 0 ? ordered : distance;
    }

    /** The owner, or null when following is not her job right now. */
    private class_3222 followableOwner() {
        class_3222 owner = companion.getOwner();
        if (owner == null || !owner.method_5805() || owner.method_7325() || owner.method_51469() != companion.method_37908()) {
            return null;
        }
        // Any one of these states makes the goal neither start nor continue, and makes each tick
        // do nothing.
        if (companion.isStaying() || companion.isBusyWithAction() || companion.isHoldingHands()
                || companion.isShoulderCarried() || companion.isLeadingPlayer() || companion.method_60953()
                || companion.method_5765() || companion.isBedCuddlingWith(owner)) {
            return null;
        }
        return owner;
    }

    private boolean teleportNear(class_3222 owner) {
        class_3218 world = owner.method_51469();
        class_2338 origin = owner.method_24515();
        // Tries the square ring two blocks out, then three blocks out, testing the same level, one
        // up and one down at each cell. The first safe spot wins. That is 16 cells plus 24 cells,
        // three heights each, for at most 120 candidates.
        for (int ring = 2; ring <= 3; ring++) {
            for (int dx = -ring; dx <= ring; dx++) {
                for (int dz = -ring; dz <= ring; dz++) {
                    // Skips the cells inside the ring so that only its border is tried.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) continue;
                    for (int dy : new int[]{0, 1, -1}) {
                        // Adding 0.5 puts the spot at the centre of the block column.
                        class_243 spot = new class_243(origin.method_10263() + dx + 0.5, origin.method_10264() + dy, origin.method_10260() + dz + 0.5);
                        if (isSafeSpot(world, spot)) {
                            companion.method_5808(spot.field_1352, spot.field_1351, spot.field_1350, companion.method_36454(), companion.method_36455());
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean isSafeSpot(class_3218 world, class_243 spot) {
        class_2338 feet = class_2338.method_49638(spot);
        class_2338 below = feet.method_10074();
        // The first test looks at the collision shape of the block under the feet. The second
        // requires the fluid check to pass at both feet and head height.
        if (world.method_8320(below).method_26220(world, below).method_1110()) return false;
        if (!world.method_8316(feet).method_15769() || !world.method_8316(feet.method_10084()).method_15769()) return false;
        // Shifts her current bounding box by the offset to the spot, so the space test uses her
        // real size.
        class_238 box = companion.method_5829().method_997(spot.method_1020(companion.method_19538()));
        return world.method_8587(companion, box);
    }
}
