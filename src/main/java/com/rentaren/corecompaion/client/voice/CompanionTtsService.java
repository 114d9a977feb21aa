/*
 * Speaks companion text aloud through OpenAI or ElevenLabs text-to-speech and plays the returned
 * audio with Java Sound. speak drops empty text and unset or "off" providers on the caller's
 * thread, then queues the request on one daemon thread. Playback blocks that thread until it ends,
 * so queued utterances play one after another rather than overlapping. HTTP and playback errors
 * are logged and dropped.
 */
package com.rentaren.corecompaion.client.voice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.ollama.LlmConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public final class CompanionTtsService {
    private static final Gson GSON = new Gson();
    private static final ExecutorService TTS_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "core-compaion-tts");
        t.setDaemon(true);
        return t;
    });
    /**
     * The 20 s limit applies only to connecting; each request sets its own 45 s overall timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .build();

    private CompanionTtsService() {
    }

    public static void speak(String text) {
        if (text == null || text.isBlank()) {
            return;
        }
        LlmConfig config = CoreCompaionMod.llmConfig();
        if (config == null) {
            return;
        }
        String provider = config.ttsProvider();
        // Any value other than "openai" or "elevenlabs" passes this check but does nothing in the
        // switch.
        if (provider == null || provider.equals("off")) {
            return;
        }
        // Only newlines are replaced; the rest of the text is sent as given.
        String cleaned = text.replace('\n', ' ').trim();
        // Provider and config are read before queuing, so a config change affects only later
        // calls.
        TTS_EXECUTOR.execute(() -> {
            try {
                switch (provider) {
                    case "openai" -> speakOpenAi(config, cleaned);
                    case "elevenlabs" -> speakElevenLabs(config, cleaned);
                    default -> { }
                }
            } catch (Throwable throwable) {
                CoreCompaionMod.LOGGER.warn("CoreCompanion TTS ({}) failed.", provider, throwable);
            }
        });
    }

    private static void speakOpenAi(LlmConfig config, String text) throws Exception {
        // A blank key skips the request silently, without a log line.
        if (config.openAiApiKey().isBlank()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("model", config.openAiTtsModel());
        body.addProperty("input", text);
        body.addProperty("voice", config.openAiTtsVoice());
        // WAV is requested because playWav needs a header that AudioSystem can parse.
        body.addProperty("response_format", "wav");

        String base = config.openAiBaseUrl();
        // Adds a slash only when missing, so a base ending in /v1 and one ending in /v1/ both give
        // .../v1/audio/speech.
        HttpRequest request = HttpRequest.newBuilder(URI.create(base + (base.endsWith("/") ? "" : "/") + "audio/speech"))
                .timeout(Duration.ofSeconds(45))
                .header("Content-Type", "application/json")
                .header("Authorization", "Bearer " + config.openAiApiKey())
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        // On a non-2xx status only the code is logged and nothing plays.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            CoreCompaionMod.LOGGER.warn("OpenAI TTS returned HTTP {}.", response.statusCode());
            return;
        }
        playWav(response.body());
    }

    private static void speakElevenLabs(LlmConfig config, String text) throws Exception {
        if (config.elevenLabsApiKey().isBlank() || config.elevenLabsVoiceId().isBlank()) {
            return;
        }
        JsonObject body = new JsonObject();
        body.addProperty("text", text);
        body.addProperty("model_id", "eleven_multilingual_v2");

        HttpRequest request = HttpRequest.newBuilder(URI.create(
                        "https://api.elevenlabs.io/v1/text-to-speech/" + config.elevenLabsVoiceId()
                                + "?output_format=pcm_16000"
                ))
                .timeout(Duration.ofSeconds(45))
                .header("Content-Type", "application/json")
                .header("xi-api-key", config.elevenLabsApiKey())
                .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)))
                .build();
        HttpResponse<byte[]> response = HTTP.send(request, HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            CoreCompaionMod.LOGGER.warn("ElevenLabs TTS returned HTTP {}.", response.statusCode());
            return;
        }
        // The format is 16 kHz, 16-bit, mono, signed, little-endian.
        playPcm(response.body(), new AudioFormat(16_000.0F, 16, 1, true, false));
    }

    private static void playWav(byte[] wav) throws Exception {
        try (javax.sound.sampled.AudioInputStream stream =
                     AudioSystem.getAudioInputStream(new java.io.ByteArrayInputStream(wav));
             javax.sound.sampled.Clip clip = AudioSystem.getClip()) {
            clip.open(stream);
            clip.start();
            // Polls until playback ends so the try-with-resources does not close the clip
            // mid-sound. This also keeps the TTS thread busy, which serialises utterances.
            while (clip.isRunning()) {
                Thread.sleep(40);
            }
        }
    }

    private static void playPcm(byte[] pcm, AudioFormat format) throws Exception {
        SourceDataLine line = AudioSystem.getSourceDataLine(format);
        line.open(format);
        line.start();
        line.write(pcm, 0, pcm.length);
        // drain blocks until all written audio has played; only then is the line stopped and
        // closed.
        line.drain();
        line.stop();
        line.close();
    }
}
