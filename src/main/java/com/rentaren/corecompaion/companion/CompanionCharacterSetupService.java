/*
 * Runs the two-step first-time companion setup through clickable text buttons. The buttons run
 * "/corecompaion setup <configValue>" and "/corecompaion start <mode>". The character preset is
 * one config-wide choice that is saved and applied immediately. The start mode is recorded per
 * player through CompanionStartMode. promptIfNeeded checks the steps in that order, applyPreset
 * goes on to the start-mode prompt, and applyStartMode refuses to run until a preset exists. A
 * bonded start spawns the companion and seeds the relationship; a village start tries to populate
 * a nearby village.
 */
package com.rentaren.corecompaion.companion;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.interaction.InteractionRelationshipTracker;
import com.rentaren.corecompaion.interaction.RelationshipLevel;
import com.rentaren.corecompaion.memory.CompanionPersistentMemory;

import java.nio.file.Path;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

public final class CompanionCharacterSetupService {
    private CompanionCharacterSetupService() {
    }

    /**
     * Returns true when a prompt was shown because a step is still pending, and false for a null
     * player or when both steps are done. Only the first pending step is prompted on each call.
     */
    public static boolean promptIfNeeded(class_3222 player) {
        if (player == null) {
            return false;
        }
        // This flag belongs to the shared config rather than to a player, so every player gets the
        // preset prompt until it is set.
        if (!CoreCompaionMod.config().characterSetupComplete()) {
            player.method_7353(class_2561.method_43470("CoreCompanion setup: choose a character preset first."), false);
            player.method_7353(class_2561.method_43470("This only sets starting defaults. You can still change the name and settings later."), false);
            player.method_7353(class_2561.method_43473()
                    .method_10852(choiceButton("Female", CoreCompaionConfig.CharacterPreset.FEMALE))
                    .method_10852(class_2561.method_43470("  "))
                    .method_10852(choiceButton("Male", CoreCompaionConfig.CharacterPreset.MALE)), false);
            player.method_7353(class_2561.method_43470("Skin files are loaded from " + configDir().resolve("skinF.png") + " or " + configDir().resolve("skinM.png") + "."), false);
            return true;
        }
        if (!CompanionStartMode.chosenFor(player)) {
            promptStartMode(player);
            return true;
        }
        return false;
    }

    /**
     * Uses the same two conditions as promptIfNeeded but sends nothing.
     */
    public static boolean isSetupNeeded(class_3222 player) {
        return player != null && (!CoreCompaionMod.config().characterSetupComplete() || !CompanionStartMode.chosenFor(player));
    }

    /**
     * A null preset, or one whose configured() is false, is rejected. Otherwise a new config
     * carrying the preset's defaults is saved and then applied, so the choice survives a restart
     * and also takes effect in the running game.
     */
    public static boolean applyPreset(class_3222 player, CoreCompaionConfig.CharacterPreset preset) {
        if (player == null || preset == null || !preset.configured()) {
            return false;
        }
        CoreCompaionConfig updated = CoreCompaionMod.config().withCharacterPresetDefaults(preset);
        updated.save();
        CoreCompaionMod.applyConfig(updated);
        // The label is lowercased before being stored, so a label "Female" is remembered as
        // "Selected female companion preset ...", with weight 55.
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "character setup", "Selected " + preset.label().toLowerCase(Locale.ROOT) + " companion preset " + preset.defaultName() + ".", 55);
        player.method_7353(class_2561.method_43470("CoreCompanion configured as " + preset.defaultName() + ".").method_27692(class_124.field_1060), false);
        player.method_7353(class_2561.method_43470("Using " + configDir().resolve(preset.skinFileName()) + " for the companion skin when that file exists."), false);
        if (!CompanionStartMode.chosenFor(player)) {
            promptStartMode(player);
        }
        return true;
    }

    /**
     * Reads companionName at call time, so a prompt shown after applyPreset already uses the
     * preset's default name.
     */
    public static void promptStartMode(class_3222 player) {
        if (player == null) {
            return;
        }
        String name = CoreCompaionMod.config().companionName();
        player.method_7353(class_2561.method_43470("How would you like to begin with " + name + "?"), false);
        player.method_7353(class_2561.method_43473()
                .method_10852(modeButton("Bond now", CompanionStartMode.Mode.BONDED, class_124.field_1076))
                .method_10852(class_2561.method_43470("  "))
                .method_10852(modeButton("Meet in a village", CompanionStartMode.Mode.VILLAGE, class_124.field_1075)), false);
        player.method_7353(class_2561.method_43470("Bond now: she joins you already bonded. Meet in a village: find and befriend her out in the world."), false);
    }

    /** Applies the chosen start mode. Returns true when the choice was accepted. */
    public static boolean applyStartMode(class_3222 player, CompanionStartMode.Mode mode) {
        // UNSET is rejected so it can never be stored as a player's choice.
        if (player == null || mode == null || mode == CompanionStartMode.Mode.UNSET) {
            return false;
        }
        // Enforces the order of the steps: no start mode is accepted before a preset has been
        // chosen.
        if (!CoreCompaionMod.config().characterSetupComplete()) {
            player.method_7353(class_2561.method_43470("Choose a character preset first.").method_27692(class_124.field_1054), false);
            return false;
        }
        String name = CoreCompaionMod.config().companionName();

        if (mode == CompanionStartMode.Mode.BONDED) {
            // "Bond now": spawn the companion and seed the relationship so she
            // starts already bonded to this player.
            CompanionManager.ensureSpawnedFor(player);
            InteractionRelationshipTracker.seedAtLeast(
                    player.method_5667(),
                    RelationshipLevel.BONDED);
            // The mode is recorded only after spawning and seeding return, so an exception from
            // either leaves the mode unset and the prompt appears again.
            CompanionStartMode.set(player, mode);
            CompanionPersistentMemory.rememberMeaningfulEvent(player, "start mode", name + " began already bonded to the player.", 60);
            player.method_7353(class_2561.method_43470(name + " is here with you.").method_27692(class_124.field_1060), false);
            return true;
        }

        // For the village start, the mode is recorded before the population attempt. Finding no
        // village or throwing an error still counts as a choice made, and true is returned in
        // every case.
        CompanionStartMode.set(player, mode);
        CompanionPersistentMemory.rememberMeaningfulEvent(player, "start mode", "The player chose to meet companions out in the villages instead of starting bonded.", 60);
        try {
            boolean populated = CompanionManager.populateNearbyVillageFor(player);
            if (!populated) {
                player.method_7353(class_2561.method_43470("Find a village to meet CoreCompanion candidates.").method_27692(class_124.field_1054), false);
            } else {
                player.method_7353(class_2561.method_43470("Look for new faces among the villagers and win one over.").method_27692(class_124.field_1060), false);
            }
        } catch (Exception error) {
            CoreCompaionMod.LOGGER.warn("Could not populate village companions for {}.", player.method_5477().getString(), error);
            player.method_7353(class_2561.method_43470("Village companion setup failed: " + error.getMessage()).method_27692(class_124.field_1061), false);
        }
        return true;
    }

    /**
     * A FEMALE preset gets one color and any other preset gets the second; clicking runs the setup
     * command with the preset's configValue.
     */
    private static class_5250 choiceButton(String label, CoreCompaionConfig.CharacterPreset preset) {
        return class_2561.method_43470("[" + label + "]")
                .method_27694(style -> style
                        .method_10977(preset == CoreCompaionConfig.CharacterPreset.FEMALE ? class_124.field_1076 : class_124.field_1075)
                        .method_10982(true)
                        .method_10958(new class_2558.class_10609("/corecompaion setup " + preset.configValue())));
    }

    /**
     * The enum name is lowercased for the command, so Mode.VILLAGE produces "/corecompaion start
     * village".
     */
    private static class_5250 modeButton(String label, CompanionStartMode.Mode mode, class_124 color) {
        return class_2561.method_43470("[" + label + "]")
                .method_27694(style -> style
                        .method_10977(color)
                        .method_10982(true)
                        .method_10958(new class_2558.class_10609("/corecompaion start " + mode.name().toLowerCase(Locale.ROOT))));
    }

    private static Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }
}
