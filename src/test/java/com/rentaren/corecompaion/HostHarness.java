package com.rentaren.corecompaion;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import host.GameHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Drives the console host in-process the way a player would: typed lines in, the messages the player is sent out.
 * The host's world, its entry points and the stand-in model server (on a free loopback port) are the program's own.
 * Each test class runs in its own JVM (surefire reuseForks=false), since the mod keeps static state.
 */
public final class HostHarness {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	public final Path runDir;
	public final GameHost host;

	private HostHarness(Path runDir, GameHost host) {
		this.runDir = runDir;
		this.host = host;
	}

	/** Starts a host in runDir whose config points the model at a free loopback port, plus the given config values. */
	public static HostHarness start(Path runDir, Map<String, Object> configValues) {
		writeConfig(runDir, configValues);
		return new HostHarness(runDir, GameHost.start(runDir, new PrintStream(new ByteArrayOutputStream(), true, StandardCharsets.UTF_8)));
	}

	public static HostHarness start(Path runDir) {
		return start(runDir, Map.of());
	}

	/** Starts a host and sets up a bonded companion (female preset), as a new player would. */
	public static HostHarness startBonded(Path runDir, Map<String, Object> configValues) {
		HostHarness harness = start(runDir, configValues);
		harness.type("/corecompaion setup female");
		harness.type("/corecompaion start bonded");
		return harness;
	}

	public static void writeConfig(Path runDir, Map<String, Object> values) {
		try {
			Path file = runDir.resolve("config").resolve("core_compaion.json");
			JsonObject json;
			if (Files.exists(file)) {
				json = GSON.fromJson(Files.readString(file), JsonObject.class);
			} else {
				json = GSON.toJsonTree(CoreCompaionConfig.defaults()).getAsJsonObject();
				json.addProperty("ollamaUrl", "http://127.0.0.1:" + freePort());
			}
			values.forEach((key, value) -> json.add(key, GSON.toJsonTree(value)));
			Files.createDirectories(file.getParent());
			Files.writeString(file, GSON.toJson(json));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/** One typed line; returns what the player was sent while it ran and the few ticks after it. */
	public List<String> type(String line) {
		return host.type(line);
	}

	/** Types a line, then keeps ticking (real time passes too, for model replies) until a message matches. */
	public List<String> typeUntil(String line, Predicate<String> done, long maxMillis) {
		List<String> seen = new ArrayList<>(host.type(line));
		long end = System.currentTimeMillis() + maxMillis;
		while (seen.stream().noneMatch(done) && System.currentTimeMillis() < end) {
			seen.addAll(host.type(":tick 1"));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		return seen;
	}

	/**
	 * Hands the nearest companion items as a player does: the stack into the main hand, her inventory opened from her
	 * menu, the stack shift-clicked over into her backpack. Returns what the player saw.
	 */
	public String handOver(String item, int count) {
		String seen = joined(type(":give " + item + " " + count)) + "\n" + joined(type(":use"));
		String open = seen.replaceAll("(?s).*\\[screen] .*?(\\d+) \\[Open Inventory].*", "$1");
		seen += "\n" + joined(type(":click " + open));
		java.util.regex.Matcher slot = java.util.regex.Pattern.compile("\\[container] .* (\\d+) " + count + " " + item + "\\b").matcher(seen);
		if (!slot.find()) throw new AssertionError("no " + count + " " + item + " in an open container: " + seen);
		return seen + "\n" + joined(type(":shiftclick " + slot.group(1)));
	}

	public static String joined(List<String> lines) {
		return String.join("\n", lines);
	}

	public void stop() {
		host.stop();
	}
}
