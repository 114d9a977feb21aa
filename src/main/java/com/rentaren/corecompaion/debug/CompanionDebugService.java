/*
 * Runs timed hand-hold debug sessions, at most one per player, kept by player UUID in a concurrent
 * map. startHandhold stops any running session first, and in RECORD mode it opens a CSV file and
 * writes the header before storing the new session. The server tick calls tick, which samples each
 * session once per tick. tick ends a session when its tick budget runs out or its player or
 * companion fails the liveness checks. Each way of ending a session removes it from the map before
 * finish closes any writer and messages the player. WATCH sessions never open a file, so their
 * file and writer stay null.
 */
package com.rentaren.corecompaion.debug;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.entity.CompanionEntity;
import com.rentaren.corecompaion.entity.HandholdRuntimeState;
import com.rentaren.corecompaion.ollama.PromptDebugDumper;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Timed hand-hold debug sessions, one per player. WATCH shows the live state on the action bar;
 * RECORD writes one CSV line per tick to a file in the debug directory.
 */
public final class CompanionDebugService {
	/**
	 * At 20 ticks per second, WATCH updates the action-bar line four times a second.
	 */
	private static final int WATCH_INTERVAL_TICKS = 5;
	/**
	 * The column order must match the format string in sample, one column per argument.
	 */
	private static final String CSV_HEADER = "tick,phase,mode,left,sprint,recovering,tension,smoothTension,error,stride,"
		+ "companionX,companionY,companionZ,playerX,playerY,playerZ,distance";
	private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

	public enum HandholdDebugMode {
		WATCH,
		RECORD
	}

	private static final class Session {
		private final CompanionEntity companion;
		private final HandholdDebugMode mode;
		private final int totalTicks;
		private final Path file;
		private final BufferedWriter writer;
		/**
		 * Counts the ticks sampled so far. It is also the CSV tick column and the count reported
		 * by finish.
		 */
		private int tick;

		private Session(CompanionEntity companion, HandholdDebugMode mode, int totalTicks, Path file, BufferedWriter writer) {
			this.companion = companion;
			this.mode = mode;
			this.totalTicks = totalTicks;
			this.file = file;
			this.writer = writer;
		}
	}

	private CompanionDebugService() {
	}

	/** Replaces any running session of this player. */
	public static void startHandhold(class_3222 player, CompanionEntity companion, HandholdDebugMode mode, int seconds) {
		// Stopping first closes the old record file and reports on it before a new session
		// replaces it.
		stopHandhold(player);
		// Seconds are clamped to at least one, so 0 or -3 gives 20 ticks and 15 gives 300.
		int ticks = Math.max(1, seconds) * 20;
		Path file = null;
		BufferedWriter writer = null;
		if (mode == HandholdDebugMode.RECORD) {
			// The millisecond timestamp in the name keeps successive recordings in separate files.
			file = PromptDebugDumper.debugDirectory().resolve("handhold_" + System.currentTimeMillis() + ".csv");
			try {
				Files.createDirectories(file.getParent());
				writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
				writer.write(CSV_HEADER);
				writer.newLine();
			} catch (IOException error) {
				CoreCompaionMod.LOGGER.warn("Could not open handhold record {}.", file, error);
				player.method_7353(class_2561.method_43470("Could not open the handhold record file: " + error.getMessage()).method_27692(class_124.field_1061), false);
				// No session is stored in this case, and the player's earlier session has already
				// been stopped.
				return;
			}
		}
		SESSIONS.put(player.method_5667(), new Session(companion, mode, ticks, file, writer));
		player.method_7353(class_2561.method_43470("Handhold debug " + mode.name().toLowerCase(Locale.ROOT) + " started for " + seconds + "s"
			+ (file == null ? "." : ", writing " + file + ".")).method_27692(class_124.field_1075), false);
	}

	/** False when the player had no session running. */
	public static boolean stopHandhold(class_3222 player) {
		// A null player returns false without touching the map.
		Session session = player == null ? null : SESSIONS.remove(player.method_5667());
		if (session == null) {
			return false;
		}
		finish(player, session, "stopped");
		return true;
	}

	public static void tick(MinecraftServer server) {
		Iterator<Map.Entry<UUID, Session>> iterator = SESSIONS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, Session> entry = iterator.next();
			Session session = entry.getValue();
			// The player is looked up by UUID on every tick, so a player who is no longer found
			// ends the session.
			class_3222 player = server.method_3760().method_14602(entry.getKey());
			// Ends the session before any sample is taken. The removal comes before finish, so the
			// entry cannot be sampled again.
			if (player == null || player.method_14239() || !session.companion.method_5805()) {
				iterator.remove();
				finish(player, session, "ended: player or companion gone");
				continue;
			}
			// Sampling runs before the counter increments. A 20-tick session writes rows for ticks
			// 0 to 19, and finish reports 20.
			sample(player, session);
			if (++session.tick >= session.totalTicks) {
				iterator.remove();
				finish(player, session, "finished");
			}
		}
	}

	private static void sample(class_3222 player, Session session) {
		CompanionEntity companion = session.companion;
		HandholdRuntimeState state = companion.getHandholdRuntimeState();
		String phase = state.phase().name().toLowerCase(Locale.ROOT);
		if (session.mode == HandholdDebugMode.WATCH) {
			// The line is shown on ticks 0, 5, 10 and so on; the ticks in between send nothing.
			if (session.tick % WATCH_INTERVAL_TICKS == 0) {
				player.method_7353(class_2561.method_43470(String.format(Locale.ROOT,
					"handhold %s mode=%d tension=%.2f error=%.3f stride=%.3f dist=%.2f", phase, state.contactMode(), state.smoothedTension(),
					state.contactError(), state.strideSpeed(), Math.sqrt(companion.method_5858(player)))), true);
			}
			// WATCH returns here, so the null writer below is never touched.
			return;
		}
		try {
			// A failed write is only logged; the session keeps running and tries again on the next
			// tick.
			session.writer.write(String.format(Locale.ROOT, "%d,%s,%d,%s,%s,%s,%.4f,%.4f,%.4f,%.4f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f",
				session.tick, phase, state.contactMode(), state.leftHanded(), state.sprinting(), state.recovering(), state.tension(),
				state.smoothedTension(), state.contactError(), state.strideSpeed(), companion.method_23317(), companion.method_23318(),
				companion.method_23321(), player.method_23317(), player.method_23318(), player.method_23321(), Math.sqrt(companion.method_5858(player))));
			session.writer.newLine();
		} catch (IOException error) {
			CoreCompaionMod.LOGGER.warn("Could not write handhold record {}.", session.file, error);
		}
	}

	private static void finish(class_3222 player, Session session, String how) {
		// The writer is null in WATCH mode and set in RECORD mode.
		if (session.writer != null) {
			try {
				session.writer.close();
			} catch (IOException error) {
				CoreCompaionMod.LOGGER.warn("Could not close handhold record {}.", session.file, error);
			}
		}
		// player is null when tick could not find them, and then no message is sent.
		if (player != null && !player.method_14239()) {
			player.method_7353(class_2561.method_43470("Handhold debug " + session.mode.name().toLowerCase(Locale.ROOT) + " " + how
				+ " after " + session.tick + " ticks" + (session.file == null ? "." : "; record saved to " + session.file + ".")).method_27692(class_124.field_1075), false);
		}
	}
}
