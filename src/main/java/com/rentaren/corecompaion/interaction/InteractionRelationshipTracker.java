/*
 * Keeps relationship points, an interaction count and up to eight recent event labels per UUID key
 * in a TreeMap loaded lazily from a JSON file. recordInteraction only updates memory and marks the
 * data dirty, so a later saveIfDirty call is what writes it to disk. seedAtLeast writes at once.
 * Levels are never stored; levelFor works them out from the points and the threshold table every
 * time. Every public method is synchronized on the class, guarding the shared map and the dirty
 * flag.
 */
package com.rentaren.corecompaion.interaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rentaren.corecompaion.CoreCompaionMod;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Relationship progress per key (the player UUID for an owned companion, a pair key for village
 * companions). Each recorded interaction adds its weight to the key's points; the level follows
 * from the points. Kept in one JSON file in the config dir and saved when dirty.
 */
public final class InteractionRelationshipTracker {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String FILE = "core_compaion/relationships.json";
    private static final int RECENT_EVENTS = 8;
    /** Points needed for each level, indexed by ordinal. Menu actions weigh 1-5, food 3-14. */
    private static final int[] THRESHOLDS = {0, 10, 30, 70, 130, 220};

    /**
     * Null until the first entries() call.
     */
    private static Map<String, Entry> entries;
    /**
     * Set by recordInteraction and seedAtLeast. It is cleared only after a write succeeds.
     */
    private static boolean dirty;

    public record RelationshipProgress(RelationshipLevel level, RelationshipLevel nextLevel, int interactionCount,
                                       int interactionsUntilNext, List<String> recentEvents) {
    }

    public record RelationshipMilestone(boolean levelUp, RelationshipLevel level) {
    }

    private static final class Entry {
        int points;
        int count;
        List<String> recent = new ArrayList<>();
    }

    private InteractionRelationshipTracker() {
    }

    public static synchronized RelationshipLevel getLevel(UUID key) {
        Entry entry = key == null ? null : entries().get(key.toString());
        return levelFor(entry == null ? 0 : entry.points);
    }

    /**
     * The level is the higher of the points' level and current, while untilNext is still counted
     * from the points. With 25 points and no current, the level is ordinal 1 and 5 points remain
     * to 30. With current at ordinal 3, 105 points remain to 130.
     */
    public static synchronized RelationshipProgress progress(UUID key, RelationshipLevel current) {
        Entry entry = key == null ? null : entries().get(key.toString());
        int points = entry == null ? 0 : entry.points;
        RelationshipLevel level = levelFor(points);
        if (current != null && current.ordinal() > level.ordinal()) {
            level = current;
        }
        RelationshipLevel next = level.next();
        // When next() gives null, untilNext is 0.
        int untilNext = next == null ? 0 : Math.max(0, THRESHOLDS[next.ordinal()] - points);
        return new RelationshipProgress(level, next, entry == null ? 0 : entry.count, untilNext,
                entry == null ? List.of() : List.copyOf(entry.recent));
    }

    /** Adds weight points; the milestone says whether this crossed into a higher level. */
    public static synchronized RelationshipMilestone recordInteraction(UUID key, String interactionName, int weight) {
        // Returns null rather than a milestone, so callers must check for it.
        if (key == null) {
            return null;
        }
        Entry entry = entries().computeIfAbsent(key.toString(), k -> new Entry());
        RelationshipLevel before = levelFor(entry.points);
        // Negative weights count as zero but still raise the count and log a "(+0)" event.
        int added = Math.max(0, weight);
        entry.points += added;
        entry.count++;
        // Replaces a null list, which can be read back from the file.
        if (entry.recent == null) {
            entry.recent = new ArrayList<>();
        }
        String name = interactionName == null || interactionName.isBlank() ? "Interaction" : interactionName.trim();
        // Newest events go first, and trimming from the end keeps the latest eight.
        entry.recent.add(0, name + " (+" + added + ")");
        while (entry.recent.size() > RECENT_EVENTS) {
            entry.recent.remove(entry.recent.size() - 1);
        }
        dirty = true;
        RelationshipLevel after = levelFor(entry.points);
        // Going from 8 points with weight 5 reaches 13, which crosses 10, so levelUp is true at
        // ordinal 1. A large weight can skip levels and still yields one milestone carrying the
        // final level.
        return new RelationshipMilestone(after.ordinal() > before.ordinal(), after);
    }

    /** Raises the stored progress to at least the given level; never lowers it. */
    public static synchronized void seedAtLeast(UUID key, RelationshipLevel level) {
        if (key == null || level == null) {
            return;
        }
        Entry entry = entries().computeIfAbsent(key.toString(), k -> new Entry());
        // Sets the points to exactly the threshold, so seeding ordinal 2 on 12 points gives 30.
        // The count and events stay unchanged.
        if (entry.points < THRESHOLDS[level.ordinal()]) {
            entry.points = THRESHOLDS[level.ordinal()];
            dirty = true;
        }
        // The file is written on every call, even when the points were already high enough.
        save();
    }

    public static synchronized void saveIfDirty() {
        if (dirty) {
            save();
        }
    }

    private static RelationshipLevel levelFor(int points) {
        RelationshipLevel level = RelationshipLevel.STRANGER;
        // Relies on values() being in ordinal order and on THRESHOLDS rising with one entry per
        // level. The last threshold met wins, so 75 points gives ordinal 3.
        for (RelationshipLevel candidate : RelationshipLevel.values()) {
            if (points >= THRESHOLDS[candidate.ordinal()]) {
                level = candidate;
            }
        }
        return level;
    }

    /**
     * A failed load is logged and leaves the map empty, so the next save overwrites the file with
     * only the new entries.
     */
    private static Map<String, Entry> entries() {
        if (entries == null) {
            entries = new TreeMap<>();
            Path path = path();
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    Map<String, Entry> loaded = GSON.fromJson(reader, new TypeToken<Map<String, Entry>>() { }.getType());
                    if (loaded != null) {
                        entries.putAll(loaded);
                    }
                } catch (Exception error) {
                    CoreCompaionMod.LOGGER.warn("Could not load companion relationships {}.", path, error);
                }
            }
        }
        return entries;
    }

    private static void save() {
        Path path = path();
        try {
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                // Goes through entries() so the map is loaded before it is written.
                GSON.toJson(entries(), writer);
            }
            // If the write fails, dirty stays set so the next saveIfDirty tries again.
            dirty = false;
        } catch (Exception error) {
            CoreCompaionMod.LOGGER.warn("Could not save companion relationships {}.", path, error);
        }
    }

    private static Path path() {
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }
}
