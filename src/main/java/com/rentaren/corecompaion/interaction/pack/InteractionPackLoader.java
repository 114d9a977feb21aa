/*
 * Rebuilds the interaction registry from the built-ins plus JSON pack files in a config folder and
 * records a Report of the outcome. reloadAll clears the registry, re-registers the built-ins and
 * remembers their ids, then reads each .json file in sorted path order. Each entry goes through
 * parse, which fills missing fields from whatever definition currently holds that id, so a later
 * file overrides an earlier one field by field. Failures become problem lines, per file or per
 * entry, instead of aborting the reload. reloadAll is synchronized, so two reloads never run at
 * once.
 */
package com.rentaren.corecompaion.interaction.pack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.emote.EmoteRegistry;
import com.rentaren.corecompaion.interaction.InteractionDefinition;
import com.rentaren.corecompaion.interaction.InteractionRegistry;
import com.rentaren.corecompaion.interaction.RelationshipLevel;

import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Data-driven interactions: every *.json file in config/core_compaion/interaction_packs/ holds
 * either an array of interactions or an object with an "interactions" array. Each entry has the
 * InteractionDefinition fields (id, displayName, category, range, cooldownTicks, minRelationship,
 * emoteId, requiresConsent, configToggle, actionCommand). A pack entry with a built-in id replaces
 * that built-in; a new entry must play a known emote or run an action command.
 */
public final class InteractionPackLoader {
    private static final String DIRECTORY = "core_compaion/interaction_packs";
    /**
     * Set until the first reload so lastReport never returns null.
     */
    private static Report lastReport = new Report(0, 0, 0, 0, List.of("not loaded yet"));

    /**
     * builtins counts distinct built-in ids. added and replaced count registered entries, not
     * files.
     */
    public record Report(int builtins, int packFiles, int added, int replaced, List<String> problems) {
        public String summary() {
            String text = builtins + " built-in, " + added + " added and " + replaced + " replaced from "
                    + packFiles + " pack file(s)";
            // For example: "12 built-in, 2 added and 1 replaced from 1 pack file(s)." with nothing
            // after it when there were no problems.
            return problems.isEmpty() ? text + "." : text + "; problems: " + String.join("; ", problems);
        }
    }

    private InteractionPackLoader() {
    }

    public static Report lastReport() {
        return lastReport;
    }

    /** Clears the registry, registers the built-ins, then applies every pack file in name order. */
    public static synchronized void reloadAll() {
        InteractionRegistry.clear();
        InteractionRegistry.registerBuiltins();
        Set<String> builtinIds = new HashSet<>();
        // Ids are captured before any pack applies, so parse can tell a built-in id from one that
        // an earlier pack added.
        InteractionRegistry.all().forEach(def -> builtinIds.add(def.id()));
        List<String> problems = new ArrayList<>();
        int files = 0;
        int added = 0;
        int replaced = 0;
        Path dir = FabricLoader.getInstance().getConfigDir().resolve(DIRECTORY);
        // A missing folder is not a problem; the report just shows zero pack files.
        if (Files.isDirectory(dir)) {
            List<Path> packs;
            try (Stream<Path> list = Files.list(dir)) {
                // Sorting fixes the order, so when two files define the same id the later file
                // name wins.
                packs = list.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList();
            } catch (Exception error) {
                packs = List.of();
                problems.add(DIRECTORY + ": " + error.getMessage());
            }
            for (Path pack : packs) {
                String name = pack.getFileName().toString();
                // Counted before reading, so an unreadable or malformed file still counts toward
                // packFiles.
                files++;
                try (Reader reader = Files.newBufferedReader(pack, StandardCharsets.UTF_8)) {
                    JsonElement root = JsonParser.parseReader(reader);
                    // Any other top-level value leaves entries null. An "interactions" key that
                    // holds no array throws instead and is caught below as a file problem.
                    JsonArray entries = root.isJsonArray() ? root.getAsJsonArray()
                            : root.isJsonObject() && root.getAsJsonObject().has("interactions")
                            ? root.getAsJsonObject().getAsJsonArray("interactions") : null;
                    if (entries == null) {
                        problems.add(name + ": expected an array or an \"interactions\" array");
                        continue;
                    }
                    for (JsonElement element : entries) {
                        try {
                            // A non-object entry throws from getAsJsonObject and is recorded as
                            // that entry's problem, so the rest of the file still loads.
                            InteractionDefinition def = parse(element.getAsJsonObject(), builtinIds);
                            // Checked before registering, so an id added by an earlier pack file
                            // counts as replaced when a later file defines it again.
                            boolean existed = InteractionRegistry.get(def.id()).isPresent();
                            InteractionRegistry.register(def);
                            if (existed) {
                                replaced++;
                            } else {
                                added++;
                            }
                        } catch (RuntimeException error) {
                            problems.add(name + ": " + error.getMessage());
                        }
                    }
                } catch (Exception error) {
                    // Catches read, syntax and shape errors for the whole file. The parser reads
                    // the whole tree first, so a syntax error registers nothing from that file.
                    problems.add(name + ": " + error.getMessage());
                }
            }
        }
        // List.copyOf fixes the problem list so a published report cannot change.
        lastReport = new Report(builtinIds.size(), files, added, replaced, List.copyOf(problems));
        CoreCompaionMod.LOGGER.info("Companion interactions: {}", lastReport.summary());
    }

    /** Fields a pack entry leaves out keep the replaced definition's value, or a plain default. */
    private static InteractionDefinition parse(JsonObject json, Set<String> builtinIds) {
        String id = string(json, "id");
        // For example, "wave_hello" passes, while "Wave" fails and so does a missing or blank id,
        // which string returns as null.
        if (id == null || !id.matches("[a-z0-9_]+")) {
            throw new IllegalArgumentException("interaction id `" + id + "` must be lower-case letters, digits or _");
        }
        // base is whatever is registered under this id right now: the built-in, or an earlier
        // pack's version.
        InteractionDefinition base = InteractionRegistry.get(id).orElse(null);
        // A present key always wins, so "emoteId": null or "" clears an inherited emote, while a
        // missing key keeps it.
        String emoteId = json.has("emoteId") ? string(json, "emoteId") : base == null ? null : base.emoteId();
        if (emoteId != null && EmoteRegistry.get(emoteId).isEmpty()) {
            throw new IllegalArgumentException(id + ": unknown emote `" + emoteId + "`");
        }
        String actionCommand = json.has("actionCommand") ? string(json, "actionCommand") : base == null ? null : base.actionCommand();
        // Built-in ids are exempt, so a pack may clear both fields on a built-in. Any other id
        // needs at least one of them.
        if (emoteId == null && actionCommand == null && !builtinIds.contains(id)) {
            throw new IllegalArgumentException(id + ": needs an emoteId or an actionCommand");
        }
        String level = string(json, "minRelationship");
        RelationshipLevel minRelationship;
        try {
            // Matched case-insensitively to the enum names, so "close" gives CLOSE. A new entry
            // that gives none defaults to FRIEND.
            minRelationship = level != null ? RelationshipLevel.valueOf(level.toUpperCase(Locale.ROOT))
                    : base == null ? RelationshipLevel.FRIEND : base.minRelationship();
        } catch (IllegalArgumentException error) {
            // valueOf's exception is rethrown with the id so the problem line names the entry.
            throw new IllegalArgumentException(id + ": unknown minRelationship `" + level + "`");
        }
        String displayName = string(json, "displayName");
        String category = string(json, "category");
        // Range is clamped to 1..16, so 40 becomes 16 and 0.5 becomes 1, and a negative cooldown
        // becomes 0. A new entry's display name is its id with spaces for underscores, and its
        // category is "custom". requiresConsent defaults to false.
        return new InteractionDefinition(
                id,
                displayName != null ? displayName : base == null ? id.replace('_', ' ') : base.displayName(),
                category != null ? category : base == null ? "custom" : base.category(),
                json.has("range") ? Math.max(1.0D, Math.min(16.0D, json.get("range").getAsDouble()))
                        : base == null ? InteractionDefinition.DEFAULT_RANGE : base.range(),
                json.has("cooldownTicks") ? Math.max(0, json.get("cooldownTicks").getAsInt())
                        : base == null ? InteractionDefinition.NO_COOLDOWN : base.cooldownTicks(),
                minRelationship,
                emoteId,
                json.has("requiresConsent") ? json.get("requiresConsent").getAsBoolean() : base != null && base.requiresConsent(),
                json.has("configToggle") ? string(json, "configToggle") : base == null ? null : base.configToggle(),
                actionCommand);
    }

    private static String string(JsonObject json, String key) {
        JsonElement value = json.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // getAsString throws on objects and arrays, and that error reaches the entry's problem
        // list. Text is trimmed, and blank text reads as absent.
        String text = value.getAsString().trim();
        return text.isEmpty() ? null : text;
    }
}
