/*
 * Records a spoken question from the microphone, transcribes it and sends the text to the server
 * as a VoiceAskPayload. toggle either stops the running RecordingSession early or starts a new
 * one. A session records and transcribes on a single background thread, then hands the transcript
 * back to the client thread for sending. ACTIVE_SESSION holds the latest session, and only that
 * session clears it when it finishes.
 */
package com.rentaren.corecompaion.client.voice;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.network.VoiceAskPayload;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public final class VoiceInputController {
    private static final ExecutorService VOICE_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "core-compaion-voice-input");
        thread.setDaemon(true);
        return thread;
    });
    private static final AtomicReference<RecordingSession> ACTIVE_SESSION = new AtomicReference<>();

    private VoiceInputController() {
    }

    public static void toggle(class_310 client) {
        CoreCompaionConfig config = CoreCompaionMod.config();
        if (!config.voiceInputEnabled()) {
            sendStatus(client, "CoreCompanion voice input is disabled in config.");
            return;
        }

        RecordingSession active = ACTIVE_SESSION.get();
        // A session whose done flag is set counts as finished even before finish clears it, so a
        // press then starts a new recording.
        if (active != null && !active.done()) {
            // Stopping only raises the flag; the session then goes on to transcribe and send
            // whatever the recorder returns.
            active.stop();
            sendStatus(client, "Stopping voice recording...");
            return;
        }

        if (!ClientPlayNetworking.canSend(VoiceAskPayload.ID)) {
            sendStatus(client, "CoreCompanion voice networking is not available in this world.");
            return;
        }

        RecordingSession session = new RecordingSession(config);
        // Stored before start, so a second press finds the session even before the background
        // thread runs.
        ACTIVE_SESSION.set(session);
        sendStatus(client, "Listening for " + config.voiceCaptureSecondsValue() + "s. Press V again to send early.");
        session.start(client);
    }

    private static void finish(RecordingSession session) {
        // compareAndSet clears the slot only if it still holds this session, so an older session
        // finishing cannot drop a newer one.
        ACTIVE_SESSION.compareAndSet(session, null);
    }

    private static void sendTranscript(class_310 client, String transcript) {
        // Runs on the client thread. A null transcript counts as empty, and whitespace runs
        // collapse to single spaces.
        String cleaned = transcript == null ? "" : transcript.replaceAll("\\s+", " ").trim();
        if (cleaned.isBlank()) {
            sendStatus(client, "CoreCompanion did not hear any speech.");
            return;
        }
        // Capped at 500 characters, then trimmed again.
        if (cleaned.length() > 500) {
            cleaned = cleaned.substring(0, 500).trim();
        }
        ClientPlayNetworking.send(new VoiceAskPayload(cleaned));
    }

    private static void sendStatus(class_310 client, String message) {
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    private static String readableFailure(Throwable throwable) {
        Throwable root = throwable;
        while (root.getCause() != null) {
            root = root.getCause();
        }
        CoreCompaionConfig config = CoreCompaionMod.config();
        if (config.speechToTextModeValue() == CoreCompaionConfig.SpeechToTextMode.WHISPER_CPP
                && root instanceof java.io.IOException) {
            String message = root.getMessage();
            // "Cannot run program" is the IOException text produced when the process cannot be
            // started, hence the hint about the Whisper executable.
            if (message != null && message.contains("Cannot run program")) {
                return "Whisper executable was not found. Put whisper-cli.exe in config/core_compaion/whisper or set Whisper Executable.";
            }
            if (message != null && !message.isBlank()) {
                return message;
            }
        }
        // HttpConnectTimeoutException is tested here, before the broader HttpTimeoutException it
        // extends, so connect timeouts get the unreachable-server message.
        if (root instanceof java.nio.channels.ClosedChannelException
                || root instanceof java.net.ConnectException
                || root instanceof java.net.http.HttpConnectTimeoutException) {
            return "could not reach speech-to-text at " + config.speechToTextUrlValue() +
                    ". Start your local Whisper/STT server or turn Voice Input off.";
        }
        if (root instanceof java.net.http.HttpTimeoutException) {
            return "speech-to-text timed out at " + config.speechToTextUrlValue() +
                    ". Try a shorter recording or increase Speech Timeout Seconds.";
        }
        String message = root.getMessage();
        return message == null || message.isBlank() ? root.getClass().getSimpleName() : message;
    }

    private static final class RecordingSession {
        private final CoreCompaionConfig config;
        private final AtomicBoolean stopRequested = new AtomicBoolean();
        /**
         * Volatile because the voice thread sets it and toggle reads it on the client thread.
         */
        private volatile boolean done;

        private RecordingSession(CoreCompaionConfig config) {
            this.config = config;
        }

        private boolean done() {
            return done;
        }

        private void stop() {
            stopRequested.set(true);
        }

        private void start(class_310 client) {
            VOICE_EXECUTOR.execute(() -> {
                try {
                    // The stop flag is passed to the recorder so that a second press can end the
                    // recording before voiceCaptureSecondsValue elapses.
                    byte[] wavAudio = MicrophoneRecorder.recordWav(config.voiceCaptureSecondsValue(), stopRequested);
                    String transcript = LocalSpeechToTextClient.transcribe(config, wavAudio);
                    client.execute(() -> sendTranscript(client, transcript));
                } catch (Throwable throwable) {
                    CoreCompaionMod.LOGGER.warn("CoreCompanion voice input failed.", throwable);
                    client.execute(() -> sendStatus(client, "Voice input failed: " + readableFailure(throwable)));
                } finally {
                    // Runs on success and failure alike, so a failed session never blocks the next
                    // press.
                    done = true;
                    finish(this);
                }
            });
        }
    }
}
