/*
 * Loads structure templates from bundled JSON resources and a config folder, checks each one into
 * a palette and a layer grid, and turns a template into world positions for the companion to build
 * or clear. The template map loads lazily on first lookup, and each load replaces it whole and
 * refills the shared problems list that validationReport prints. resolve and clearPositions walk
 * layers bottom-up, rows front to back and columns left to right, and send every cell through the
 * same rotation, so placed and cleared cells line up. missingResources, readiness and
 * templateSummaries compare resolved placements with the companion's backpack and, when given a
 * world, with blocks already standing.
 */
package com.rentaren.corecompaion.action;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.entity.CompanionEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1263;
import net.minecraft.class_1799;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_6862;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

/**
 * Structure templates the companion can build. The built-in ones ship as JSON under
 * data/core_compaion/structures/ (tiny_house, camp); more can be dropped into
 * config/core_compaion/structures/*.json and picked up by /corecompaion reload templates.
 * A template is drawn as layers from the ground up; each layer's rows run from the front (row 0)
 * away from the builder, columns from left to right. The build origin is the front-left corner of
 * the lowest layer and the direction is the way the structure extends from it, so the front
 * (doorway) faces back toward a player who looks that way.
 */
public final class CompanionStructureTemplates {
    /**
     * Each id is read as <id>.json under RESOURCE_DIR, in this order; a missing file is recorded
     * as a problem and the rest still load.
     */
    private static final List<String> BUILT_IN = List.of("tiny_house", "camp");
    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root rather than
     * relative to this class's package.
     */
    private static final String RESOURCE_DIR = "/data/core_compaion/structures/";

    /** One block to put down. anyOf (nullable) lets any carried block of that tag stand in; facing is set for beds. */
    public record ResolvedPlacement(class_2248 block, class_2338 pos, class_2350 facing, class_6862<class_2248> anyOf) {
        /**
         * A fixed block with no facing and no tag alternative, so isBed is false and accepts needs
         * that exact block.
         */
        public ResolvedPlacement(class_2248 block, class_2338 pos) {
            this(block, pos, null, null);
        }

        /**
         * facing is only set from a palette entry's facing field, and resolve passes null when it
         * is absent.
         */
        public boolean isBed() {
            return facing != null;
        }
    }

    /** A palette entry: a fixed block, or any block of a tag with a default. facing (beds) is as drawn for north. */
    private record PaletteEntry(class_2248 block, class_6862<class_2248> tag, String label, class_2350 facing) {
    }

    /** layers[y][z] is a row string indexed by x. */
    public record Template(String id, String name, String description, Map<Character, PaletteEntry> palette, List<List<String>> layers) {
        /**
         * All three sizes read only the first layer and its first row; parse rejects any template
         * where another layer has a different row count or another row a different length, so the
         * values hold for the whole grid.
         */
        public int width() {
            return layers.get(0).get(0).length();
        }

        public int depth() {
            return layers.get(0).size();
        }

        public int height() {
            return layers.size();
        }

        /**
         * Only palette characters count; '.', '_' and space are never palette keys and add
         * nothing. Example: one layer ["pp.", "_p "] with p in the palette gives 3.
         */
        int blockCount() {
            int count = 0;
            for (List<String> layer : layers) {
                for (String row : layer) {
                    for (char c : row.toCharArray()) {
                        if (palette.containsKey(c)) {
                            count++;
                        }
                    }
                }
            }
            return count;
        }
    }

    /**
     * Null until first use; templates() loads it on demand, and each load assigns a new map
     * instead of editing the old one.
     */
    private static Map<String, Template> templates;
    /**
     * Cleared at the start of every load and filled by load, parse and paletteEntry, so it only
     * describes the most recent load.
     */
    private static final List<String> problems = new ArrayList<>();

    private CompanionStructureTemplates() {
    }

    /**
     * Shares the class lock with load, so callers racing on the first lookup trigger a single
     * load.
     */
    private static synchronized Map<String, Template> templates() {
        if (templates == null) {
            load();
        }
        return templates;
    }

    private static synchronized void load() {
        // Built-ins go in first, then config files in sorted name order; a config file with a
        // built-in's id replaces it because put overwrites the key.
        Map<String, Template> loaded = new LinkedHashMap<>();
        problems.clear();
        for (String id : BUILT_IN) {
            try (InputStream in = CompanionStructureTemplates.class.getResourceAsStream(RESOURCE_DIR + id + ".json")) {
                if (in == null) {
                    problems.add(id + ": built-in template file is missing");
                    continue;
                }
                // parse records its own problem before returning empty, so nothing more is added
                // here for an invalid template.
                parse(id, new InputStreamReader(in, StandardCharsets.UTF_8)).ifPresent(t -> loaded.put(id, t));
            } catch (IOException | RuntimeException error) {
                // Malformed JSON, or a top-level value, palette or layers of the wrong shape,
                // surfaces as a RuntimeException and is recorded with its message; the other
                // templates still load.
                problems.add(id + ": " + error.getMessage());
            }
        }
        Path dir = FabricLoader.getInstance().getConfigDir().resolve("core_compaion").resolve("structures");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                // Sorting makes the order of config templates, and which one wins a duplicate id,
                // the same on every load.
                for (Path file : files.filter(p -> p.getFileName().toString().endsWith(".json")).sorted().toList()) {
                    // The id is the file name without .json, lower-cased to match the lower-casing
                    // in get; Big_Hut.json becomes big_hut.
                    String id = file.getFileName().toString().replaceFirst("\\.json$", "").toLowerCase(Locale.ROOT);
                    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                        parse(id, reader).ifPresent(t -> loaded.put(id, t));
                    } catch (IOException | RuntimeException error) {
                        problems.add(id + ": " + error.getMessage());
                    }
                }
            } catch (IOException error) {
                // A failure to list the folder is recorded once, and the built-ins already loaded
                // are kept.
                problems.add("config/core_compaion/structures: " + error.getMessage());
            }
        }
        templates = loaded;
        CoreCompaionMod.LOGGER.info("Loaded {} companion structure templates.", loaded.size());
    }

    private static Optional<Template> parse(String id, Reader reader) {
        JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
        Map<Character, PaletteEntry> palette = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("palette").entrySet()) {
            // '.' and '_' are reserved grid characters: '_' marks a cell clearPositions returns,
            // and '.' places nothing.
            if (entry.getKey().length() != 1 || ".".equals(entry.getKey()) || "_".equals(entry.getKey())) {
                problems.add(id + ": palette key `" + entry.getKey() + "` must be one character other than . and _");
                // The first bad palette entry rejects the whole template.
                return Optional.empty();
            }
            PaletteEntry parsed = paletteEntry(id, entry.getValue());
            if (parsed == null) {
                return Optional.empty();
            }
            palette.put(entry.getKey().charAt(0), parsed);
        }
        List<List<String>> layers = new ArrayList<>();
        for (JsonElement layerElement : json.getAsJsonArray("layers")) {
            List<String> rows = new ArrayList<>();
            for (JsonElement row : layerElement.getAsJsonArray()) {
                rows.add(row.getAsString());
            }
            layers.add(rows);
        }
        // Checked before anything below reads layers.get(0).get(0).
        if (layers.isEmpty() || layers.get(0).isEmpty() || layers.get(0).get(0).isEmpty()) {
            problems.add(id + ": no layers");
            return Optional.empty();
        }
        // The first row of the first layer fixes the sizes. Example: if layer 0 has 3 rows of 5
        // characters, a later layer with 4 rows, or any row of length 4, rejects the template.
        int width = layers.get(0).get(0).length();
        int depth = layers.get(0).size();
        for (int y = 0; y < layers.size(); y++) {
            if (layers.get(y).size() != depth) {
                problems.add(id + ": layer " + y + " has " + layers.get(y).size() + " rows, expected " + depth);
                return Optional.empty();
            }
            for (String row : layers.get(y)) {
                if (row.length() != width) {
                    problems.add(id + ": layer " + y + " row `" + row + "` is not " + width + " wide");
                    return Optional.empty();
                }
                for (char c : row.toCharArray()) {
                    // Only '.', '_', space and palette keys may appear in a row.
                    if (c != '.' && c != '_' && c != ' ' && !palette.containsKey(c)) {
                        problems.add(id + ": layer " + y + " uses `" + c + "`, which is not in the palette");
                        return Optional.empty();
                    }
                }
            }
        }
        // name falls back to the id; description falls back to an empty string.
        String name = json.has("name") ? json.get("name").getAsString() : id;
        String description = json.has("description") ? json.get("description").getAsString() : "";
        return Optional.of(new Template(id, name, description, palette, layers));
    }

    /**
     * The value is either a plain block id string or an object with block plus optional tag and
     * facing. Returns null after recording a problem.
     */
    private static PaletteEntry paletteEntry(String id, JsonElement value) {
        String blockId;
        String tagId = null;
        class_2350 facing = null;
        if (value.isJsonObject()) {
            JsonObject object = value.getAsJsonObject();
            // Even a tag entry must name a block, which is checked below and kept as the entry's
            // fixed block.
            blockId = object.has("block") ? object.get("block").getAsString() : "";
            tagId = object.has("tag") ? object.get("tag").getAsString() : null;
            if (object.has("facing")) {
                facing = CompanionActionService.parseDirection(object.get("facing").getAsString());
                // Rejects a facing that parseDirection cannot read, or one whose method_10148 and
                // method_10165 are both zero; the message reports this as not north, south, east
                // or west.
                if (facing == null || facing.method_10148() == 0 && facing.method_10165() == 0) {
                    problems.add(id + ": facing `" + object.get("facing").getAsString() + "` must be north, south, east or west");
                    return null;
                }
            }
        } else {
            blockId = value.getAsString();
        }
        // Fails when method_12829 gives null or the id is not registered in field_41175.
        class_2960 parsed = class_2960.method_12829(blockId);
        if (parsed == null || !class_7923.field_41175.method_10250(parsed)) {
            problems.add(id + ": unknown block `" + blockId + "`");
            return null;
        }
        class_2248 block = class_7923.field_41175.method_10223(parsed);
        class_6862<class_2248> tag = null;
        String label = parsed.toString();
        if (tagId != null) {
            // A leading # on the tag id is optional and stripped before parsing.
            class_2960 tagIdentifier = class_2960.method_12829(tagId.startsWith("#") ? tagId.substring(1) : tagId);
            if (tagIdentifier == null) {
                problems.add(id + ": bad tag `" + tagId + "`");
                return null;
            }
            tag = class_6862.method_40092(class_7924.field_41254, tagIdentifier);
            label = "#" + tagIdentifier;
        }
        return new PaletteEntry(block, tag, label, facing);
    }

    /**
     * Lower-cased to match the keys load stores; a null id does not throw.
     */
    public static Optional<Template> get(String id) {
        return Optional.ofNullable(templates().get(id == null ? "" : id.toLowerCase(Locale.ROOT)));
    }

    public static List<String> ids() {
        // A copy in load order, so callers cannot change the loaded map through it.
        return List.copyOf(templates().keySet());
    }

    /** Re-reads every template and reports what loaded and what did not. */
    public static String validationReport() {
        // Forces a fresh load so edited files show up, then reads the templates field that load
        // has just set.
        load();
        List<String> lines = new ArrayList<>();
        for (Template template : templates.values()) {
            // Sizes print as width x height x depth.
            lines.add(template.id() + ": ok, " + template.width() + "x" + template.height() + "x" + template.depth()
                    + ", " + template.blockCount() + " blocks (" + template.name() + ")");
        }
        for (String problem : problems) {
            lines.add("problem: " + problem);
        }
        return lines.isEmpty() ? "No templates found." : String.join("\n", lines);
    }

    /** Maps a template offset (x right, z away) to the world for the given build direction. */
    private static class_2338 rotate(class_2338 origin, int x, int y, int z, class_2350 along) {
        // Each branch turns the (x, z) offset a quarter step and leaves y unchanged. Example: cell
        // x=2, z=1 lands at origin plus (-2, y, 1) for field_11035, (1, y, 2) for field_11034,
        // (-1, y, -2) for field_11039, and (2, y, -1) for any other direction.
        if (along == class_2350.field_11035) {
            return origin.method_10069(-x, y, z);
        }
        if (along == class_2350.field_11034) {
            return origin.method_10069(z, y, x);
        }
        if (along == class_2350.field_11039) {
            return origin.method_10069(-z, y, -x);
        }
        return origin.method_10069(x, y, -z);
    }

    private static class_2350 rotate(class_2350 local, class_2350 front) {
        class_2350 result = local;
        // Quarter turns per build direction, matching the block rotation above: 0 by default, 1
        // for field_11034, 2 for field_11035, 3 for field_11039. A facing drawn for north and
        // built toward field_11035 gets method_10170 applied twice.
        int turns = front == class_2350.field_11034 ? 1 : front == class_2350.field_11035 ? 2 : front == class_2350.field_11039 ? 3 : 0;
        for (int i = 0; i < turns; i++) {
            result = result.method_10170();
        }
        return result;
    }

    /** Placements bottom layer first, or an empty list for an unknown template. */
    public static List<ResolvedPlacement> resolve(String id, class_2338 origin, class_2350 front) {
        Optional<Template> found = get(id);
        // An unknown id and a template with no palette cells both give an empty list, which is why
        // readiness checks get first.
        if (found.isEmpty()) {
            return List.of();
        }
        Template template = found.get();
        List<ResolvedPlacement> placements = new ArrayList<>();
        for (int y = 0; y < template.height(); y++) {
            for (int z = 0; z < template.depth(); z++) {
                String row = template.layers().get(y).get(z);
                for (int x = 0; x < row.length(); x++) {
                    // '.', '_' and space are not palette keys, so they give null and are skipped
                    // here.
                    PaletteEntry entry = template.palette().get(row.charAt(x));
                    if (entry != null) {
                        // Facing is rotated only when the entry has one, so non-bed placements
                        // keep a null facing.
                        placements.add(new ResolvedPlacement(entry.block(), rotate(origin, x, y, z, front),
                                entry.facing() == null ? null : rotate(entry.facing(), front), entry.tag()));
                    }
                }
            }
        }
        return placements;
    }

    /** Positions the template needs clear ('_'), rotated like resolve. */
    public static List<class_2338> clearPositions(String id, class_2338 origin, class_2350 front) {
        List<class_2338> clear = new ArrayList<>();
        get(id).ifPresent(template -> {
            for (int y = 0; y < template.height(); y++) {
                for (int z = 0; z < template.depth(); z++) {
                    String row = template.layers().get(y).get(z);
                    for (int x = 0; x < row.length(); x++) {
                        if (row.charAt(x) == '_') {
                            clear.add(rotate(origin, x, y, z, front));
                        }
                    }
                }
            }
        });
        return clear;
    }

    public static boolean accepts(ResolvedPlacement placement, class_1799 stack) {
        class_2248 block = CompanionActionService.blockOf(stack);
        if (block == null) {
            return false;
        }
        // A tag placement takes any block whose default state is in the tag; a fixed placement
        // needs that exact block. A stack that blockOf maps to null is never accepted.
        return placement.anyOf() != null ? block.method_9564().method_26164(placement.anyOf()) : block == placement.block();
    }

    /**
     * This label is the grouping key in missingResources. Only the id's path is used, with
     * underscores turned to spaces, so a block path oak_planks reads "oak planks" and a tag path
     * planks reads "any planks".
     */
    private static String label(ResolvedPlacement placement) {
        return placement.anyOf() != null
                ? "any " + placement.anyOf().comp_327().method_12832().replace('_', ' ')
                : class_7923.field_41175.method_10221(placement.block()).method_12832().replace('_', ' ');
    }

    /**
     * What she is short of for the placements not yet built, as "12 any planks, 1 torch"; blank
     * when she carries everything.
     */
    public static String missingResources(CompanionEntity companion, class_3218 world, List<ResolvedPlacement> placements) {
        Map<String, List<ResolvedPlacement>> groups = new LinkedHashMap<>();
        for (ResolvedPlacement placement : placements) {
            // With a null world, as readiness passes, every placement counts as still to build.
            if (world != null && alreadyBuilt(world, placement)) {
                continue;
            }
            groups.computeIfAbsent(label(placement), ignored -> new ArrayList<>()).add(placement);
        }
        class_1263 backpack = companion.getBackpackInventory();
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, List<ResolvedPlacement>> group : groups.entrySet()) {
            // All placements in a group share a label, so the first one decides which stacks
            // count. Example: 12 plank placements and 5 accepted planks in the backpack add "7 any
            // planks".
            ResolvedPlacement sample = group.getValue().get(0);
            int have = CompanionInventoryIntentService.count(backpack, stack -> accepts(sample, stack));
            int need = group.getValue().size();
            if (have < need) {
                missing.add((need - have) + " " + group.getKey());
            }
        }
        // An empty string when nothing is short.
        return String.join(", ", missing);
    }

    static boolean alreadyBuilt(class_3218 world, ResolvedPlacement placement) {
        class_2248 present = world.method_8320(placement.pos()).method_26204();
        // Uses the same tag or exact-block rule as accepts, applied to the block at the
        // placement's position.
        return placement.anyOf() != null ? present.method_9564().method_26164(placement.anyOf()) : present == placement.block();
    }

    /** Blank when she carries every block the template needs (ignoring what is already built). */
    public static String readiness(CompanionEntity companion, String id) {
        // Without this check, resolve's empty list for an unknown id would read as ready.
        if (get(id).isEmpty()) {
            return "unknown template " + id;
        }
        // The origin and direction are fixed because only the number of blocks per label matters
        // when no world is checked.
        return missingResources(companion, null, resolve(id, class_2338.field_10980, class_2350.field_11043));
    }

    public static List<String> templateSummaries(CompanionEntity companion) {
        List<String> summaries = new ArrayList<>();
        for (Template template : templates().values()) {
            // One readiness call per template, each resolving the template again.
            String missing = readiness(companion, template.id());
            summaries.add(template.id() + " - " + template.name() + ": " + template.width() + "x" + template.height() + "x"
                    + template.depth() + ", " + template.blockCount() + " blocks; "
                    + (missing.isBlank() ? "ready" : "needs " + missing));
        }
        return summaries;
    }
}
