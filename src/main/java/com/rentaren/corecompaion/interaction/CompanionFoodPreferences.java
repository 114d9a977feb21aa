package com.rentaren.corecompaion.interaction;

import com.rentaren.corecompaion.entity.CompanionEntity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;

/**
 * Provides deterministic food preferences for a companion.  Each companion
 * has a favourite item derived from its UUID.
 */
public final class CompanionFoodPreferences {

    /** The items a companion might adore.  Keep this list reasonably short. */
    private static final List<class_1792> FAVORITE_POOL = List.of(
            class_1802.field_8176,
            class_1802.field_8261,
            class_1802.field_8347,
            class_1802.field_8423,
            class_1802.field_8497,
            class_1802.field_8179
    );

    /** Foods that every companion dislikes. */
    private static final Set<class_1792> UNIVERSAL_DISLIKES = Set.of(
            class_1802.field_8511,
            class_1802.field_8680,
            class_1802.field_8323,
            class_1802.field_8635,
            class_1802.field_8726,
            class_1802.field_8429,
            class_1802.field_8209,
            class_1802.field_8389,
            class_1802.field_8748,
            class_1802.field_8504,
            class_1802.field_8766
    );

    /**
     * The pool of gifts that can be a companion's personal favourite.
     * Distinct from {@link #FAVORITE_POOL} (which is about food).
     */
    private static final List<class_1792> FAVORITE_GIFT_POOL = List.of(
            class_1802.field_8477,
            class_1802.field_8687,
            class_1802.field_27063,
            class_1802.field_8695,
            class_1802.field_8880,
            class_1802.field_17513,
            class_1802.field_17514,
            class_1802.field_20414,
            class_1802.field_28659,
            class_1802.field_8864,
            class_1802.field_38746,
            class_1802.field_8207,
            class_1802.field_8448,
            class_1802.field_8598,
            class_1802.field_8075,
            class_1802.field_8529
    );

    /**
     * Holds only static lookups and is never instantiated.
     */
    private CompanionFoodPreferences() {
    }

    /**
     * Gets the deterministic favourite food for the given companion.  The
     * same companion always receives the same result; this method does not
     * touch world state.
     */
    public static class_1792 favorite(CompanionEntity companion) {
        UUID uuid = companion.method_5667();
        // XOR folds both halves of the UUID into one long. The result can be negative.
        long mixed = uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits();
        // floorMod keeps the index in [0, size) even for a negative mix. For example, -7 with 6
        // entries gives 5, where -7 % 6 would give -1.
        int index = Math.floorMod(mixed, FAVORITE_POOL.size());
        return FAVORITE_POOL.get(index);
    }

    /** Deterministic favourite gift for the given companion. */
    public static class_1792 favoriteGift(CompanionEntity companion) {
        UUID uuid = companion.method_5667();
        // Different mix than the food preference so the two are independent.
        long mixed = uuid.getMostSignificantBits() * 31L ^ uuid.getLeastSignificantBits() * 17L;
        // Both multiplications may overflow and wrap silently. floorMod still yields a valid index
        // into the 16-entry gift pool.
        return FAVORITE_GIFT_POOL.get(Math.floorMod(mixed, FAVORITE_GIFT_POOL.size()));
    }

    /** True when the given stack is this companion's personal favourite gift. */
    public static boolean isFavoriteGift(CompanionEntity companion, class_1799 stack) {
        // A null stack short-circuits before any method call. Empty stacks never count as the
        // favourite gift.
        return stack != null && !stack.method_7960() && stack.method_7909() == favoriteGift(companion);
    }

    /** How a companion feels about an offered food. */
    public enum Sentiment { FAVORITE, NEUTRAL, DISLIKED }

    /**
     * Determines how this companion feels about being offered the given
     * stack.
     */
    public static Sentiment sentiment(CompanionEntity companion, class_1799 stack) {
        // Null and empty stacks are treated as NEUTRAL rather than rejected.
        if (stack == null || stack.method_7960()) {
            return Sentiment.NEUTRAL;
        }
        class_1792 item = stack.method_7909();
        // The favourite is checked before the dislike set. An item present in both would therefore
        // report FAVORITE.
        if (item == favorite(companion)) {
            return Sentiment.FAVORITE;
        }
        if (UNIVERSAL_DISLIKES.contains(item)) {
            return Sentiment.DISLIKED;
        }
        return Sentiment.NEUTRAL;
    }
}
