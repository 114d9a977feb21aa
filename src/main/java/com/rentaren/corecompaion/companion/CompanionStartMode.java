/*
 * Keeps each player's chosen start mode in a map from UUID string to lowercase mode name, backed
 * by one JSON file in the Fabric config directory. modes() loads that map on first use, and the
 * private get lookup feeds both chosenFor and villageStartFor. set changes one entry and then
 * rewrites the whole file through save. set calls modes() before save, so the map already exists
 * when it is written. get and set are synchronized on the class, so reads and writes of the shared
 * map never overlap.
 */
package com.rentaren.corecompaion.companion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rentaren.corecompaion.CoreCompaionMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_3222;

/**
 * The start mode each player chose, kept by player UUID in one JSON file so it survives
 * restarts. UNSET is never stored; a missing entry reads as UNSET.
 */
public final class CompanionStartMode {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "core_compaion/start_modes.json";
    /**
     * Null until the first modes() call. The TreeMap keeps the UUID keys sorted, so the saved file
     * lists them in a stable order.
     */
    private static Map<String, String> modes;

    public enum Mode {
        UNSET,
        BONDED,
        VILLAGE
    }

    private CompanionStartMode() {
    }

    /**
     * Values are stored in lowercase and upper-cased here before valueOf. A stored value that
     * names no Mode reads as UNSET instead of throwing.
     */
    private static synchronized Mode get(class_3222 player) {
        if (player == null) {
            return Mode.UNSET;
        }
        String stored = modes().get(player.method_5667().toString());
        try {
            return stored == null ? Mode.UNSET : Mode.valueOf(stored.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException error) {
            return Mode.UNSET;
        }
    }

    public static boolean chosenFor(class_3222 player) {
        return get(player) != Mode.UNSET;
    }

    public static boolean villageStartFor(class_3222 player) {
        return get(player) == Mode.VILLAGE;
    }

    public static synchronized void set(class_3222 player, Mode mode) {
        // Null and UNSET are ignored, so this method can replace a stored choice but never clear
        // it.
        if (player == null || mode == null || mode == Mode.UNSET) {
            return;
        }
        // Stored in lowercase, so VILLAGE is saved as "village". Each call rewrites the whole
        // file.
        modes().put(player.method_5667().toString(), mode.name().toLowerCase(Locale.ROOT));
        save();
    }

    /**
     * A failed load is logged and leaves the map empty. Every player then reads as UNSET, and the
     * next set overwrites the file with only the in-memory entries.
     */
    private static Map<String, String> modes() {
        if (modes == null) {
            modes = new TreeMap<>();
            Path path = path();
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    Map<String, String> loaded = GSON.fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                    if (loaded != null) {
                        modes.putAll(loaded);
                    }
                } catch (Exception error) {
                    CoreCompaionMod.LOGGER.warn("Could not load companion start modes {}.", path, error);
                }
            }
        }
        return modes;
    }

    /**
     * Creates the config subfolder if it is missing. An IO failure is only logged, and the change
     * stays in memory.
     */
    private static void save() {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(modes, writer);
            }
        } catch (IOException error) {
            CoreCompaionMod.LOGGER.warn("Could not save companion start modes {}.", path, error);
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }
}
