/*
 * Registers one item, an egg that stacks to one and respawns the using player's companion through
 * CompanionManager. The static field registers the item when the class first initializes, and
 * calling the empty register() from mod init is what triggers that.
 */
package com.rentaren.corecompaion.item;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.companion.CompanionManager;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1937;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/** The mod's items. */
public final class ModItems {
    /** Dropped where an owned companion dies; using it brings her back to the user. */
    public static final class_1792 BONDED_COMPANION_SPAWN_EGG = register("bonded_companion_spawn_egg");

    private ModItems() {
    }

    private static class_1792 register(String path) {
        // Builds the registry key core_compaion:<path>, which is both registered and set on the
        // item settings.
        class_5321<class_1792> key = class_5321.method_29179(class_7924.field_41197, class_2960.method_60655("core_compaion", path));
        // method_7889(1) limits the item to a stack of one.
        return class_2378.method_39197(class_7923.field_41178, key, new BondedCompanionEggItem(new class_1792.class_1793().method_63686(key).method_7889(1)));
    }

    /** Call once from mod init so the items are registered before the registries freeze. */
    public static void register() {
    }

    private static final class BondedCompanionEggItem extends class_1792 {
        private BondedCompanionEggItem(class_1792.class_1793 settings) {
            super(settings);
        }

        @Override
        public class_1269 method_7836(class_1937 world, class_1657 user, class_1268 hand) {
            // Non-server users return field_5812 without spawning anything; only a server player
            // reaches the spawn.
            if (!(user instanceof class_3222 player)) {
                return class_1269.field_5812;
            }
            // She is already back: keep the egg.
            if (CompanionManager.getFor(player).isPresent()) {
                return class_1269.field_5811;
            }
            try {
                // If spawning throws, the error is logged, the egg is kept and field_5814 is
                // returned.
                CompanionManager.spawnFor(player);
            } catch (Exception error) {
                CoreCompaionMod.LOGGER.error("Could not bring the companion back.", error);
                return class_1269.field_5814;
            }
            // One egg is taken from the used hand only after a successful spawn.
            user.method_5998(hand).method_7934(1);
            return class_1269.field_5812;
        }
    }
}
