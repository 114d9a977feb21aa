/*
 * Drives a bonded host through one ask and checks that the companion's reply is turned into audio
 * by an OpenAI-style speech provider whose base URL is the chat server's own. A system property
 * sends played audio to a WAV file, and that file appearing is the only sign that speech happened.
 * The test then switches the live provider and key through several choices and checks that none of
 * them play. waitFor polls the file, so each check deletes it first.
 */
package com.rentaren.corecompaion.client;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.HostHarness;
import com.rentaren.corecompaion.client.voice.CompanionTtsService;
import com.rentaren.corecompaion.ollama.LlmConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.sound.sampled.AudioSystem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A companion line reaches the client as a SpeakPayload and CompanionTtsService speaks it through the
 * configured provider (the stand-in server's /v1/audio/speech), played on the stand-in speaker (a WAV file).
 */
class SpeechOutTest {
	@TempDir
	Path dir;

	@Test
	void companionLinesAreSpokenThroughTheConfiguredProviderOnly() throws Exception {
		Path run = dir.resolve("run");
		Path speaker = dir.resolve("said.wav");
		HostHarness.writeConfig(run, Map.of());
		JsonObject config = JsonParser.parseString(Files.readString(run.resolve("config/core_compaion.json"))).getAsJsonObject();
		// The provider base URL is the chat server's URL plus /v1, so the speech request goes to
		// the same local server that answers the ask.
		String base = config.get("ollamaUrl").getAsString() + "/v1";
		Files.writeString(run.resolve("config/core_compaion_providers.json"),
				"{\"ttsProvider\": \"OpenAI\", \"openAiBaseUrl\": \"" + base + "\", \"openAiApiKey\": \"local\"}");
		// Set before the host starts, so playback from the first reply onward lands in the file
		// that waitFor watches.
		System.setProperty("corecompaion.speakerWav", speaker.toString());
		HostHarness harness = HostHarness.startBonded(run, Map.of());
		// Deleted after startup so that only audio produced by the ask below can make the file
		// appear.
		Files.deleteIfExists(speaker);

		String out = HostHarness.joined(harness.typeUntil("/corecompaion ask where are you", line -> line.contains("Nova: You asked"), 10_000));
		assertTrue(out.contains("Nova: You asked where I am"), out);
		assertTrue(waitFor(speaker, 15_000), "nothing was played");
		// More than 1000 frames rules out an empty or header-only WAV.
		assertTrue(AudioSystem.getAudioFileFormat(speaker.toFile()).getFrameLength() > 1000);

		// Off, an unknown provider and a provider without its key play nothing.
		LlmConfig providers = CoreCompaionMod.llmConfig();
		for (String[] choice : new String[][] {{"off", "local"}, {"espeak", "local"}, {"openai", ""}, {"elevenlabs", ""}}) {
			// apply rewrites the live provider settings; choice[1] is the third argument (the key)
			// and choice[0] the fifth (the TTS provider). For example, {"openai", ""} keeps OpenAI
			// but with a blank key.
			providers.apply("ollama", base, choice[1], "gpt-4o-mini", choice[0], "alloy", "", "");
			Files.deleteIfExists(speaker);
			CompanionTtsService.speak("Hello there.");
			// Each choice must leave the file absent for 1.5 s after speak is called.
			assertFalse(waitFor(speaker, 1_500), choice[0] + " played");
		}
		harness.stop();
	}

	/**
	 * Polls every 50 ms until the file exists or the deadline passes, then checks once more so
	 * that a file created during the last sleep still counts.
	 */
	private static boolean waitFor(Path file, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!Files.exists(file) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		return Files.exists(file);
	}
}
