/*
 * Covers speech input in two ways. In the first, a WAV spoken by espeak-ng is fed in as the
 * microphone through a system property, a whisper-cli script transcribes it, and the companion
 * answers in chat. In the second, LocalSpeechToTextClient.transcribe is called directly, with
 * small shell scripts as whisper-cli and a loopback HTTP server as the STT server, checking the
 * cleaned transcript and each error message. The config helper overlays a few string values on the
 * defaults' JSON and runs sanitize, so each call names only the keys it changes.
 */
package com.rentaren.corecompaion.client;

import com.google.gson.Gson;
import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.client.voice.LocalSpeechToTextClient;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** The voice key records the microphone, whisper.cpp (or an STT server) transcribes it, and the companion answers. */
class VoiceTest {
	/**
	 * Resolved against the working directory, so the test must run from the project root to find
	 * the script.
	 */
	private static final Path WHISPER_CLI = Path.of("stubs/devices/whisper-cli").toAbsolutePath();

	@TempDir
	Path dir;

	@Test
	void voiceKeyRecordsTranscribesAndTheCompanionAnswers() throws Exception {
		// Skipped rather than failed when either program is missing from PATH; espeak-ng makes the
		// input WAV below.
		assumeTrue(onPath("espeak-ng") && onPath("pocketsphinx_continuous"), "espeak-ng and pocketsphinx are not installed");
		Path wav = dir.resolve("where.wav");
		// Exit code 0 confirms that espeak-ng wrote the spoken phrase to the WAV.
		assertEquals(0, new ProcessBuilder("espeak-ng", "-w", wav.toString(), "where are you").start().waitFor());
		// The model path must name an existing file, as the missing-model check in the next test
		// shows.
		Path model = Files.writeString(dir.resolve("model.bin"), "model");
		System.setProperty("corecompaion.micWav", wav.toString());
		// voiceCaptureSeconds 3 comes back as "Listening for 3s" in the assertion below.
		HostHarness harness = HostHarness.startBonded(dir.resolve("run"), Map.of("voiceInput", true, "voiceCaptureSeconds", 3,
				"whisperExecutablePath", WHISPER_CLI.toString(), "whisperModelPath", model.toString()));
		// Allows up to 40 s, because recording, transcription and the model's reply all have to
		// finish before the coordinates line arrives.
		String out = HostHarness.joined(harness.typeUntil(":key voice", line -> line.contains("I am at coordinates"), 40_000));
		assertTrue(out.contains("Listening for 3s"), out);
		assertTrue(out.contains("You (voice): where are you"), out);
		assertTrue(out.contains("Nova: You asked where I am"), out);

		// With voiceInput off and the config reloaded, the key must refuse instead of recording.
		HostHarness.writeConfig(harness.runDir, Map.of("voiceInput", false));
		harness.type("/corecompaion reload");
		out = HostHarness.joined(harness.type(":key voice"));
		assertTrue(out.contains("voice input is disabled in config"), out);
		harness.stop();
	}

	@Test
	void transcribersCleanTheirOutputAndReportFailures() throws Exception {
		Path model = Files.writeString(dir.resolve("model.bin"), "model");
		// A whisper-cli that prints a timestamped line and writes no .txt: the log is the transcript.
		Path printing = script("printing", "echo '[00:00:00.000 --> 00:00:02.000]   follow   me'");
		// The scripts never read the audio, so an empty 44-byte array is enough.
		assertEquals("follow me", LocalSpeechToTextClient.transcribe(whisper(printing, model), new byte[44]));
		// A non-zero exit becomes an IOException whose message carries the script's stderr after
		// "local Whisper failed: ".
		Path failing = script("failing", "echo 'bad model' >&2; exit 3");
		IOException failed = assertThrows(IOException.class, () -> LocalSpeechToTextClient.transcribe(whisper(failing, model), new byte[44]));
		assertEquals("local Whisper failed: bad model", failed.getMessage());
		// A script that succeeds but prints nothing and writes no file yields no transcript, which
		// is also an IOException.
		Path silent = script("silent", "true");
		assertThrows(IOException.class, () -> LocalSpeechToTextClient.transcribe(whisper(silent, model), new byte[44]), "no text");
		// The executable and the model are each checked for existence, each with its own message.
		IOException noExe = assertThrows(IOException.class, () -> LocalSpeechToTextClient.transcribe(whisper(dir.resolve("none"), model), new byte[44]));
		assertTrue(noExe.getMessage().startsWith("Whisper executable not found"), noExe.getMessage());
		IOException noModel = assertThrows(IOException.class, () -> LocalSpeechToTextClient.transcribe(whisper(printing, dir.resolve("none.bin")), new byte[44]));
		assertTrue(noModel.getMessage().startsWith("Whisper model not found"), noModel.getMessage());

		// Server mode: JSON "text" or a plain body is the transcript; a non-2xx status is an error.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// One-element arrays let the handler lambda read values that the test changes between
		// calls.
		String[] reply = {"{\"text\": \" come here \"}"};
		int[] status = {200};
		// Every request gets the current reply and status, whatever it sent.
		server.createContext("/inference", exchange -> {
			byte[] body = reply[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status[0], body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			CoreCompaionConfig stt = config(Map.of("speechToTextMode", "server",
					"speechToTextUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/inference"));
			// The JSON text field is trimmed: " come here " becomes "come here".
			assertEquals("come here", LocalSpeechToTextClient.transcribe(stt, new byte[44]));
			// A body that is not JSON is taken whole and trimmed, so " stay here \n" gives "stay
			// here".
			reply[0] = " stay here \n";
			assertEquals("stay here", LocalSpeechToTextClient.transcribe(stt, new byte[44]));
			status[0] = 500;
			assertEquals("speech-to-text returned HTTP 500.", assertThrows(IOException.class, () -> LocalSpeechToTextClient.transcribe(stt, new byte[44])).getMessage());
		} finally {
			// Stopped in finally so that the port is freed even when an assertion fails.
			server.stop(0);
		}
	}

	private Path script(String name, String body) throws IOException {
		// The shebang runs the body under /bin/sh, so these checks need a POSIX shell.
		Path file = Files.writeString(dir.resolve(name), "#!/bin/sh\n" + body + "\n");
		assertTrue(file.toFile().setExecutable(true));
		return file;
	}

	private static CoreCompaionConfig whisper(Path executable, Path model) {
		return config(Map.of("speechToTextMode", "whisper.cpp", "whisperExecutablePath", executable.toString(), "whisperModelPath", model.toString()));
	}

	/**
	 * addProperty stores every overlaid value as a JSON string, and sanitize then applies the same
	 * defaults and limits that loading does.
	 */
	private static CoreCompaionConfig config(Map<String, String> values) {
		Gson gson = new Gson();
		var json = gson.toJsonTree(CoreCompaionConfig.defaults()).getAsJsonObject();
		values.forEach(json::addProperty);
		return CoreCompaionConfig.sanitize(gson.fromJson(json, CoreCompaionConfig.class));
	}

	static boolean onPath(String program) {
		// Splits PATH on ':' only, so this lookup follows Unix conventions.
		for (String d : System.getenv().getOrDefault("PATH", "").split(":")) {
			if (Files.isExecutable(Path.of(d, program))) {
				return true;
			}
		}
		return false;
	}
}
