/*
 * Keeps one PlayerMemory per player UUID in a concurrent map. It is loaded lazily with Gson from
 * config/core_compaion/memory/<uuid>.json on first access and written back by saveIfDirty only
 * after a mutator sets its dirty flag. The remember methods append to capped lists of events,
 * places, notes and exchanges. addEvent gives events strictly rising timestamps, and these serve
 * as a cursor: summaryInput hands out the oldest unsummarized events of importance 45 or more, and
 * rememberEventSummary moves summarizedUntil past them. describeForPrompt flattens the memory into
 * text lines. Forgetting everything swaps in a fresh object and bumps a per-player clear epoch.
 */
package com.rentaren.corecompaion.memory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.entity.CompanionEntity;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Long-term memory for each player: remembered places and plans, logins, exploration, mining,
 * deaths, important events with their model-written summaries, recent exchanges, and the
 * companion's goal and mood. Each player has one JSON file, written by saveIfDirty.
 */
public final class CompanionPersistentMemory {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String DIRECTORY = "core_compaion/memory";
	/**
	 * Cap on stored events; addEvent removes one event each time the list grows past it.
	 */
	private static final int MAX_EVENTS = 120;
	/**
	 * Caps for places, plans and summaries, and exchanges; trim drops the oldest entries first to
	 * stay within them.
	 */
	private static final int MAX_LOCATIONS = 32;
	private static final int MAX_NOTES = 12;
	private static final int MAX_INTERACTIONS = 12;
	/** Events below this importance are routine noise and are never summarized. */
	private static final int SUMMARY_MIN_IMPORTANCE = 45;
	/**
	 * Entries are added on first access or replaced by forget-all, and nothing here removes them.
	 */
	private static final Map<UUID, PlayerMemory> MEMORIES = new ConcurrentHashMap<>();
	/** Raised each time a player's memory is wiped, so late replies from before it are dropped. */
	private static final Map<UUID, Integer> CLEAR_EPOCHS = new ConcurrentHashMap<>();

	public record MemoryCommandResult(boolean success, String message) {
	}

	public record LoginMemory(String awayText, boolean firstKnownLogin) {
	}

	public record RememberedLocationView(String name, String kind, class_2338 pos, String dimension) {
	}

	public record MemorySummaryInput(String playerName, String worldName, String currentGoal, String currentMood,
			String currentMoodReason, String existingSummaries, List<String> eventLines, long latestEventAtEpochMillis) {
	}

	private CompanionPersistentMemory() {
	}

	/**
	 * Accepts "[remember ]<kind>[ <name or text>]": base/home, farm, coordinate (coords, waypoint,
	 * place) store the player's position under a name; plan stores text; forget removes a name,
	 * or everything with "forget all".
	 */
	public static MemoryCommandResult rememberIntentional(class_3222 player, String command) {
		if (player == null || command == null || command.isBlank()) {
			return new MemoryCommandResult(false, "nothing to remember");
		}
		String text = command.trim();
		// The "remember " prefix is optional and case-insensitive, so "remember base" and "base"
		// act the same.
		if (text.toLowerCase(Locale.ROOT).startsWith("remember ")) {
			text = text.substring("remember ".length()).trim();
		}
		// Splits off only the first word, so "farm wheat field" gives kind farm and body "wheat
		// field".
		String[] parts = text.split("\\s+", 2);
		String kind = parts[0].toLowerCase(Locale.ROOT);
		String body = parts.length > 1 ? parts[1].trim() : "";
		PlayerMemory memory = memory(player);
		if (kind.equals("plan")) {
			if (body.isBlank()) {
				return new MemoryCommandResult(false, "a plan needs some text");
			}
			addNote(memory.plans, body);
			addEvent(memory, "plan", "The player shared a plan: " + body, 60);
			return new MemoryCommandResult(true, "remembered plan: " + body);
		}
		if (kind.equals("forget")) {
			return forget(player, memory, body);
		}
		String locationKind = switch (kind) {
			case "base", "home" -> "base";
			case "farm" -> "farm";
			case "coordinate", "coordinates", "coords", "waypoint", "place" -> "coordinate";
			default -> null;
		};
		if (locationKind == null) {
			return new MemoryCommandResult(false, "unknown memory kind `" + kind + "`; use base, farm, coordinate or plan");
		}
		// With no name, "home" keeps its own word and other kinds use the kind, so "coords" alone
		// is named coordinate.
		String name = body.isBlank() ? (kind.equals("home") ? "home" : locationKind) : body;
		class_2338 pos = player.method_24515();
		Location location = new Location();
		location.name = name;
		location.kind = locationKind;
		location.dimension = dimensionOf(player);
		location.x = pos.method_10263();
		location.y = pos.method_10264();
		location.z = pos.method_10260();
		location.at = System.currentTimeMillis();
		// The same name in any case replaces the old place, so names stay unique and the new entry
		// goes last as the newest.
		memory.locations.removeIf(existing -> existing.name.equalsIgnoreCase(name));
		memory.locations.add(location);
		// Past 32 places, the oldest are dropped.
		trim(memory.locations, MAX_LOCATIONS);
		String where = location.x + " " + location.y + " " + location.z + " in " + location.dimension;
		addEvent(memory, "memory", "The player asked to remember the " + locationKind + " `" + name + "` at " + where + ".", 60);
		return new MemoryCommandResult(true, "remembered " + locationKind + " `" + name + "` at " + where);
	}

	/**
	 * An exact name wins; otherwise a kind ("base", "home", "farm", "coordinate") gives the most
	 * recent place of that kind.
	 */
	public static Optional<RememberedLocationView> findRememberedLocation(class_3222 player, String name) {
		if (player == null || name == null || name.isBlank()) {
			return Optional.empty();
		}
		String wanted = name.trim();
		List<Location> locations = memory(player).locations;
		Location match = locations.stream().filter(location -> location.name.equalsIgnoreCase(wanted)).findFirst().orElse(null);
		if (match == null) {
			// "home" maps to kind base. The loop keeps the last hit, which is the newest place of
			// that kind because new places are appended.
			String kind = wanted.equalsIgnoreCase("home") ? "base" : wanted.toLowerCase(Locale.ROOT);
			for (Location location : locations) {
				if (location.kind.equals(kind)) {
					match = location;
				}
			}
		}
		return Optional.ofNullable(match).map(CompanionPersistentMemory::view);
	}

	/** Every remembered place, oldest first. */
	public static List<RememberedLocationView> rememberedLocations(class_3222 player) {
		return player == null ? List.of() : memory(player).locations.stream().map(CompanionPersistentMemory::view).toList();
	}

	private static RememberedLocationView view(Location location) {
		return new RememberedLocationView(location.name, location.kind, new class_2338(location.x, location.y, location.z),
				location.dimension == null ? "" : location.dimension);
	}

	public static LoginMemory rememberLogin(class_3222 player) {
		PlayerMemory memory = memory(player);
		long now = System.currentTimeMillis();
		// A login counts as first only when no login was counted and the player was never seen,
		// because logout, exploration and rememberPlayer also set lastSeenAt.
		boolean first = memory.logins == 0 && memory.lastSeenAt == 0L;
		// For example, 90 minutes away gives "1 hour and 30 minutes".
		String away = first ? "no earlier visit" : durationText(now - memory.lastSeenAt);
		if (first) {
			memory.firstSeenAt = now;
		}
		memory.logins++;
		memory.lastSeenAt = now;
		memory.lastAwayText = away;
		// A return scores 40, below SUMMARY_MIN_IMPORTANCE, so it is never summarized or shown as
		// a recent event; a first arrival scores 55.
		addEvent(memory, "login", first ? "The player arrived for the first time." : "The player came back after " + away + ".", first ? 55 : 40);
		return new LoginMemory(away, first);
	}

	public static void rememberLogout(class_3222 player) {
		PlayerMemory memory = memory(player);
		memory.lastSeenAt = System.currentTimeMillis();
		memory.dirty = true;
	}

	/** Called often; it also marks the player as seen, so a crash still leaves a fair away time. */
	public static void rememberExploration(class_3222 player, String biomeId) {
		PlayerMemory memory = memory(player);
		memory.lastSeenAt = System.currentTimeMillis();
		memory.dirty = true;
		// Each biome id yields one exploration event, at importance 45, which just meets the
		// summary threshold.
		if (biomeId != null && !biomeId.isBlank() && !memory.biomes.contains(biomeId)) {
			memory.biomes.add(biomeId);
			addEvent(memory, "exploration", "The player explored " + biomeId + " for the first time, in " + dimensionOf(player) + ".", 45);
		}
	}

	public static void rememberPlayerMined(class_3222 player, class_2680 state, class_2338 pos) {
		PlayerMemory memory = memory(player);
		String blockId = class_7923.field_41175.method_10221(state.method_26204()).toString();
		memory.mined.merge(blockId, 1, Integer::sum);
		memory.dirty = true;
		// Every block counts in mined, but only ore ids and ancient debris become events: diamond,
		// emerald and debris at 60, other ores at 35, which is below the summary threshold.
		if (blockId.contains("_ore") || blockId.endsWith("ancient_debris")) {
			boolean rare = blockId.contains("diamond") || blockId.contains("emerald") || blockId.endsWith("ancient_debris");
			addEvent(memory, "mining", "The player mined " + blockId + " at " + pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + ".", rare ? 60 : 35);
		}
	}

	public static void rememberPlayerDeath(class_3222 player, class_2561 deathMessage) {
		PlayerMemory memory = memory(player);
		memory.deaths++;
		class_2338 pos = player.method_24515();
		addEvent(memory, "player death", (deathMessage == null ? "The player died" : deathMessage.getString()) + " at "
				+ pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + " in " + dimensionOf(player) + ".", 80);
	}

	public static void rememberCompanionDeath(CompanionEntity companion) {
		// Unowned companions are skipped because there is no player memory to file the event
		// under.
		if (companion.getOwnerUuid() != null) {
			class_2338 pos = companion.method_24515();
			addEvent(memory(companion.getOwnerUuid()), "companion death", companion.method_5476().getString() + " died at "
					+ pos.method_10263() + " " + pos.method_10264() + " " + pos.method_10260() + ".", 85);
		}
	}

	/** Events of unowned companions are not kept. */
	public static void rememberCompanionEvent(CompanionEntity companion, String type, String detail, int priority) {
		if (companion.getOwnerUuid() != null) {
			// For example, type HEARD_HOSTILE is stored under the category "companion
			// heard_hostile".
			addEvent(memory(companion.getOwnerUuid()), "companion " + type.toLowerCase(Locale.ROOT), detail, priority);
		}
	}

	public static void rememberMeaningfulEvent(class_3222 player, String category, String text, int importance) {
		addEvent(memory(player), category, text, importance);
	}

	public static void rememberPlayer(class_3222 player) {
		PlayerMemory memory = memory(player);
		memory.lastSeenAt = System.currentTimeMillis();
		memory.dirty = true;
	}

	public static void rememberInteraction(class_3222 player, String playerLine, String companionLine) {
		PlayerMemory memory = memory(player);
		Interaction interaction = new Interaction();
		interaction.at = System.currentTimeMillis();
		interaction.player = playerLine == null ? "" : playerLine;
		interaction.companion = companionLine == null ? "" : companionLine;
		memory.interactions.add(interaction);
		// Only the last 12 exchanges are kept.
		trim(memory.interactions, MAX_INTERACTIONS);
		memory.dirty = true;
	}

	/** "none" or blank clears the goal. */
	public static void setCurrentGoal(class_3222 player, String goal) {
		PlayerMemory memory = memory(player);
		String clean = goal == null ? "" : goal.trim();
		// "none" in any case clears the goal, just as blank does.
		memory.goal = clean.equalsIgnoreCase("none") ? "" : clean;
		memory.dirty = true;
	}

	public static void setCurrentMood(class_3222 player, String mood, String reason) {
		PlayerMemory memory = memory(player);
		// Mood is stored lower-cased; the reason keeps its case.
		memory.mood = mood == null ? "" : mood.trim().toLowerCase(Locale.ROOT);
		memory.moodReason = reason == null ? "" : reason.trim();
		memory.dirty = true;
	}

	public static String getCurrentMood(class_3222 player) {
		return memory(player).mood;
	}

	/**
	 * A player who was never wiped reads 0.
	 */
	public static int clearEpoch(UUID playerId) {
		return CLEAR_EPOCHS.getOrDefault(playerId, 0);
	}

	/**
	 * The oldest unsummarized important events, at most maxEvents of them; null until at least
	 * minEvents are waiting.
	 */
	public static MemorySummaryInput summaryInput(class_3222 player, int minEvents, int maxEvents) {
		PlayerMemory memory = memory(player);
		// Events are stored in time order, so this list runs oldest first.
		List<Event> pending = memory.events.stream()
				.filter(event -> event.at > memory.summarizedUntil && event.importance >= SUMMARY_MIN_IMPORTANCE)
				.toList();
		// A minEvents below 1 acts as 1. For example, minEvents 5 with only 3 pending returns
		// null.
		if (pending.size() < Math.max(1, minEvents)) {
			return null;
		}
		// For example, 10 pending events with maxEvents 4 give the 4 oldest, and the last one's
		// time is the cursor the caller passes back.
		List<Event> batch = pending.subList(0, Math.min(Math.max(1, maxEvents), pending.size()));
		return new MemorySummaryInput(player.method_5477().getString(), dimensionOf(player), memory.goal, memory.mood, memory.moodReason,
				memory.summaries.stream().map(note -> "- " + note.text).collect(Collectors.joining("\n")),
				batch.stream().map(event -> "[" + event.category + "] " + event.text).toList(),
				batch.get(batch.size() - 1).at);
	}

	/** The events up to latestEventAtEpochMillis count as summarized; "NO_MEMORY" stores nothing. */
	public static void rememberEventSummary(class_3222 player, String summary, long latestEventAtEpochMillis) {
		PlayerMemory memory = memory(player);
		// Math.max keeps the cursor from moving back if an older reply arrives late.
		memory.summarizedUntil = Math.max(memory.summarizedUntil, latestEventAtEpochMillis);
		// Even for "NO_MEMORY" or a blank summary the cursor has already advanced, so those events
		// are not offered again.
		if (summary != null && !summary.isBlank() && !summary.equals("NO_MEMORY")) {
			addNote(memory.summaries, summary.trim());
		}
		memory.dirty = true;
	}

	/** The prompt block; blank when nothing is known yet. */
	public static String describeForPrompt(class_3222 player) {
		PlayerMemory memory = memory(player);
		List<String> lines = new ArrayList<>();
		if (memory.logins > 0) {
			lines.add("Logins remembered: " + memory.logins + (memory.lastAwayText.isBlank() ? "" : "; last time away: " + memory.lastAwayText) + ".");
		}
		if (!memory.goal.isBlank()) {
			lines.add("Your current goal: " + memory.goal + ".");
		}
		if (!memory.mood.isBlank()) {
			lines.add("Your mood: " + memory.mood + (memory.moodReason.isBlank() ? "" : " because " + memory.moodReason) + ".");
		}
		if (!memory.locations.isEmpty()) {
			lines.add("Remembered places: " + memory.locations.stream()
					.map(location -> location.kind + " `" + location.name + "` at " + location.x + " " + location.y + " " + location.z + " in " + location.dimension)
					.collect(Collectors.joining("; ")) + ".");
		}
		if (!memory.plans.isEmpty()) {
			lines.add("The player's plans: " + memory.plans.stream().map(note -> note.text).collect(Collectors.joining("; ")) + ".");
		}
		// Only the last six summaries are included.
		memory.summaries.stream().skip(Math.max(0, memory.summaries.size() - 6)).forEach(note -> lines.add("Memory: " + note.text));
		// Unsummarized important events only, highest importance first and newest first on ties,
		// at most six.
		memory.events.stream()
				.filter(event -> event.at > memory.summarizedUntil && event.importance >= SUMMARY_MIN_IMPORTANCE)
				.sorted(Comparator.comparingInt((Event event) -> event.importance).thenComparingLong(event -> event.at).reversed())
				.limit(6)
				.forEach(event -> lines.add("Recent event [" + event.category + "]: " + event.text));
		if (!memory.biomes.isEmpty()) {
			// The last ten biomes, in discovery order.
			lines.add("Biomes explored: " + String.join(", ", memory.biomes.subList(Math.max(0, memory.biomes.size() - 10), memory.biomes.size())) + ".");
		}
		if (!memory.mined.isEmpty()) {
			// The top five blocks by count. The TreeMap yields names in order and the sort is
			// stable, so ties stay alphabetical.
			lines.add("Blocks the player mined most: " + memory.mined.entrySet().stream()
					.sorted(Map.Entry.<String, Integer>comparingByValue().reversed()).limit(5)
					.map(entry -> entry.getKey() + " x" + entry.getValue()).collect(Collectors.joining(", ")) + ".");
		}
		if (memory.deaths > 0) {
			lines.add("Player deaths remembered: " + memory.deaths + ".");
		}
		// The last three exchanges, oldest first.
		memory.interactions.stream().skip(Math.max(0, memory.interactions.size() - 3))
				.forEach(interaction -> lines.add("Earlier exchange: player said \"" + interaction.player + "\"; you said \"" + interaction.companion + "\"."));
		return String.join("\n", lines);
	}

	public static void saveIfDirty() {
		MEMORIES.forEach((playerId, memory) -> {
			if (!memory.dirty) {
				return;
			}
			// Cleared before writing so a change made during the write sets it dirty again. A
			// failed write sets it back so the next call retries.
			memory.dirty = false;
			Path path = path(playerId);
			try {
				Files.createDirectories(path.getParent());
				try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
					// Gson skips the transient dirty flag, so only memory content is written.
					GSON.toJson(memory, writer);
				}
			} catch (IOException error) {
				memory.dirty = true;
				CoreCompaionMod.LOGGER.warn("Could not save companion memory {}.", path, error);
			}
		});
	}

	private static MemoryCommandResult forget(class_3222 player, PlayerMemory memory, String name) {
		if (name.isBlank()) {
			return new MemoryCommandResult(false, "say what to forget, or all");
		}
		if (name.equalsIgnoreCase("all") || name.equalsIgnoreCase("everything")) {
			// Keeps the login count and seen times so away-time tracking continues, and drops
			// everything else. The fresh object is dirty, so the emptied file is written on the
			// next save.
			PlayerMemory fresh = new PlayerMemory();
			fresh.logins = memory.logins;
			fresh.firstSeenAt = memory.firstSeenAt;
			fresh.lastSeenAt = memory.lastSeenAt;
			fresh.dirty = true;
			MEMORIES.put(player.method_5667(), fresh);
			CLEAR_EPOCHS.merge(player.method_5667(), 1, Integer::sum);
			return new MemoryCommandResult(true, "forgot everything");
		}
		// The non-short-circuit | cleans both lists even when the first one removes something.
		boolean removed = memory.locations.removeIf(location -> location.name.equalsIgnoreCase(name))
				| memory.plans.removeIf(note -> note.text.equalsIgnoreCase(name));
		// Only an actual removal marks the memory dirty.
		memory.dirty |= removed;
		return new MemoryCommandResult(removed, removed ? "forgot `" + name + "`" : "nothing called `" + name + "` was remembered");
	}

	private static void addEvent(PlayerMemory memory, String category, String text, int importance) {
		if (text == null || text.isBlank()) {
			return;
		}
		Event event = new Event();
		// Strictly rising times keep "summarized until" from skipping events of the same millisecond.
		event.at = Math.max(System.currentTimeMillis(), memory.lastEventAt + 1L);
		memory.lastEventAt = event.at;
		event.category = category == null ? "event" : category;
		event.text = text.trim();
		event.importance = importance;
		memory.events.add(event);
		// The list never exceeds 120 after this step: the 121st event triggers one removal. Among
		// equal importances min keeps the first it meets, so the oldest of them goes.
		if (memory.events.size() > MAX_EVENTS) {
			// The least important of the oldest half goes first.
			memory.events.stream().limit(MAX_EVENTS / 2).min(Comparator.comparingInt((Event old) -> old.importance))
					.ifPresent(memory.events::remove);
		}
		memory.dirty = true;
	}

	private static void addNote(List<Note> notes, String text) {
		Note note = new Note();
		note.text = text;
		note.at = System.currentTimeMillis();
		notes.add(note);
		trim(notes, MAX_NOTES);
	}

	/**
	 * Removes from the front, which holds the oldest entries since every list here is appended to.
	 */
	private static void trim(List<?> list, int max) {
		while (list.size() > max) {
			list.remove(0);
		}
	}

	private static PlayerMemory memory(class_3222 player) {
		return memory(player.method_5667());
	}

	private static PlayerMemory memory(UUID playerId) {
		// The first access for a player reads their file; later accesses return the same object.
		return MEMORIES.computeIfAbsent(playerId, CompanionPersistentMemory::load);
	}

	private static PlayerMemory load(UUID playerId) {
		Path path = path(playerId);
		PlayerMemory memory = null;
		if (Files.exists(path)) {
			try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
				memory = GSON.fromJson(reader, PlayerMemory.class);
			} catch (Exception error) {
				CoreCompaionMod.LOGGER.warn("Could not load companion memory {}. Starting empty.", path, error);
			}
		}
		// A missing, unreadable or empty file gives an empty memory; a loaded one is normalized
		// first.
		return memory == null ? new PlayerMemory() : memory.normalized();
	}

	private static String durationText(long millis) {
		// Negative spans count as zero. For example, 1,530 minutes gives 1 day and 1 hour; minutes
		// are dropped once days appear.
		long minutes = Math.max(0L, millis) / 60_000L;
		if (minutes < 1L) {
			return "less than a minute";
		}
		long days = minutes / 1440L;
		long hours = minutes % 1440L / 60L;
		long rest = minutes % 60L;
		if (days > 0L) {
			return plural(days, "day") + (hours > 0L ? " and " + plural(hours, "hour") : "");
		}
		return hours > 0L ? plural(hours, "hour") + (rest > 0L ? " and " + plural(rest, "minute") : "") : plural(rest, "minute");
	}

	private static String plural(long count, String unit) {
		return count + " " + unit + (count == 1L ? "" : "s");
	}

	private static String dimensionOf(class_3222 player) {
		return player.method_51469().method_27983().method_29177().toString();
	}

	private static Path path(UUID playerId) {
		return FabricLoader.getInstance().getConfigDir().resolve(DIRECTORY).resolve(playerId + ".json");
	}

	/** Field names are the JSON keys of the memory file. */
	private static final class PlayerMemory {
		long firstSeenAt;
		long lastSeenAt;
		int logins;
		String lastAwayText = "";
		String goal = "";
		String mood = "";
		String moodReason = "";
		int deaths;
		/**
		 * Time of the newest event, saved so timestamps keep rising after a restart.
		 */
		long lastEventAt;
		/**
		 * Events at or before this time count as summarized.
		 */
		long summarizedUntil;
		List<Location> locations = new ArrayList<>();
		List<Note> plans = new ArrayList<>();
		List<Note> summaries = new ArrayList<>();
		List<Event> events = new ArrayList<>();
		List<Interaction> interactions = new ArrayList<>();
		List<String> biomes = new ArrayList<>();
		Map<String, Integer> mined = new TreeMap<>();
		/**
		 * transient keeps the flag out of the file, so a freshly loaded memory starts clean.
		 */
		transient boolean dirty;

		/** A hand-edited or older file may lack keys; they read as empty. */
		private PlayerMemory normalized() {
			lastAwayText = lastAwayText == null ? "" : lastAwayText;
			goal = goal == null ? "" : goal;
			mood = mood == null ? "" : mood;
			moodReason = moodReason == null ? "" : moodReason;
			// Copies into an ArrayList so every list is mutable, and drops places lacking a name
			// or kind, which lookups read without null checks.
			locations = locations == null ? new ArrayList<>() : new ArrayList<>(locations);
			locations.removeIf(location -> location == null || location.name == null || location.kind == null);
			plans = plans == null ? new ArrayList<>() : new ArrayList<>(plans);
			summaries = summaries == null ? new ArrayList<>() : new ArrayList<>(summaries);
			events = events == null ? new ArrayList<>() : new ArrayList<>(events);
			interactions = interactions == null ? new ArrayList<>() : new ArrayList<>(interactions);
			biomes = biomes == null ? new ArrayList<>() : new ArrayList<>(biomes);
			// A TreeMap keeps mined block ids in name order, which describeForPrompt relies on for
			// ties.
			mined = mined == null ? new TreeMap<>() : new TreeMap<>(mined);
			return this;
		}
	}

	private static final class Location {
		String name;
		String kind;
		String dimension;
		int x;
		int y;
		int z;
		long at;
	}

	private static final class Note {
		String text;
		long at;
	}

	private static final class Event {
		long at;
		String category;
		String text;
		int importance;
	}

	private static final class Interaction {
		long at;
		String player;
		String companion;
	}
}
