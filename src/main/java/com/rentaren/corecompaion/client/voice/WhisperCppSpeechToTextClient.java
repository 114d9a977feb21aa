/*
 * Turns recorded WAV bytes into text by running an external whisper.cpp-style command-line
 * program. transcribe writes the audio into a fresh temporary directory and builds the argument
 * list through command(), which finds the executable and model in the configured paths or under
 * the mod's whisper config folder. The program's merged console output goes to a log file. That
 * log supplies error summaries and is the fallback transcript when no text file is produced. The
 * temporary directory is deleted in a finally block whether transcription succeeds or throws.
 */
package com.rentaren.corecompaion.client.voice;

import com.rentaren.corecompaion.config.CoreCompaionConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

public final class WhisperCppSpeechToTextClient {
    /**
     * Model file name looked up inside whisperDir() when no model path is configured.
     */
    private static final String DEFAULT_MODEL = "ggml-base.en.bin";
    /**
     * Passed through --prompt on every run to bias recognition toward the companion's name,
     * commands and game vocabulary.
     */
    private static final String INITIAL_PROMPT = "Minecraft voice chat with an AI companion named Mita. Common words: "
            + "Mita, BlockWanderer, companion, mine, follow, stay, come here, lead, choker, hand, carry, shoulder, "
            + "armor, inventory, sword, pickaxe, axe, tree, wood, stone, iron, diamond, creeper, zombie, skeleton.";

    private WhisperCppSpeechToTextClient() {
    }

    /**
     * Throws IOException on timeout, non-zero exit or a blank cleaned transcript, and
     * InterruptedException if the wait is interrupted; a returned string is never blank.
     */
    public static String transcribe(CoreCompaionConfig config, byte[] wavBytes) throws IOException, InterruptedException {
        Path tempDir = Files.createTempDirectory("core-compaion-whisper-");
        try {
            Path wavPath = tempDir.resolve("voice.wav");
            Path outputPrefix = tempDir.resolve("transcript");
            Path outputText = tempDir.resolve("transcript.txt");
            Path outputLog = tempDir.resolve("whisper.log");
            // The bytes are written unchanged, with no check that they really are WAV data.
            Files.write(wavPath, wavBytes);

            List<String> command = command(config, wavPath, outputPrefix);
            // Merging stderr into stdout and sending both to a file keeps all diagnostics in one
            // place and means no pipe has to be drained while waiting.
            Process process = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectOutput(outputLog.toFile())
                    .start();
            boolean finished = process.waitFor(config.speechToTextTimeoutSecondsValue(), TimeUnit.SECONDS);
            // The log is read before the exit checks so its text is available for the failure
            // message and as the fallback transcript.
            String output = Files.exists(outputLog)
                    ? Files.readString(outputLog, StandardCharsets.UTF_8)
                    : "";
            if (!finished) {
                // The process is killed before throwing, so the finally block can try to remove
                // its files.
                process.destroyForcibly();
                throw new IOException("local Whisper timed out after " + config.speechToTextTimeoutSecondsValue() + " seconds.");
            }
            if (process.exitValue() != 0) {
                throw new IOException("local Whisper failed: " + summarize(output));
            }

            // outputText is outputPrefix with ".txt", the file the -otxt and -of options ask the
            // program to write; if it is missing, the console log is cleaned and used instead.
            String transcript = Files.exists(outputText)
                    ? Files.readString(outputText, StandardCharsets.UTF_8)
                    : output;
            transcript = cleanTranscript(transcript);
            if (transcript.isBlank()) {
                throw new IOException("local Whisper did not return any text.");
            }
            return transcript;
        } finally {
            deleteTempDir(tempDir);
        }
    }

    /**
     * Each list element reaches the program as one argument, so paths containing spaces and the
     * multi-word prompt need no quoting.
     */
    private static List<String> command(CoreCompaionConfig config, Path wavPath, Path outputPrefix) throws IOException {
        Path executable = resolveExecutable(config.whisperExecutablePathValue());
        Path model = resolveModel(config.whisperModelPathValue());
        List<String> command = new ArrayList<>();
        // A null executable means nothing was found in whisperDir(), so a bare name is passed and
        // the operating system's search path has to locate it.
        command.add(executable == null ? fallbackExecutableName() : executable.toString());
        command.add("-m");
        command.add(model.toString());
        command.add("-f");
        command.add(wavPath.toString());
        command.add("-otxt");
        command.add("-of");
        command.add(outputPrefix.toString());
        String language = config.whisperLanguageValue();
        // A blank language or "auto" (any case) leaves out -l entirely.
        if (!language.isBlank() && !"auto".equalsIgnoreCase(language)) {
            command.add("-l");
            command.add(language);
        }
        command.add("--prompt");
        command.add(INITIAL_PROMPT);
        return command;
    }

    /**
     * A configured path must point at an existing regular file or this throws. With no configured
     * path, the whisper folder is created if needed and searched in executableNames() order, and
     * the first regular file found is used. Null is returned when nothing matches.
     */
    private static Path resolveExecutable(String configuredPath) throws IOException {
        if (!configuredPath.isBlank()) {
            Path configured = resolveGamePath(configuredPath);
            if (!Files.isRegularFile(configured)) {
                throw new IOException("Whisper executable not found at " + configured + ".");
            }
            return configured;
        }

        Path whisperDir = whisperDir();
        Files.createDirectories(whisperDir);
        for (String name : executableNames()) {
            Path candidate = whisperDir.resolve(name);
            if (Files.isRegularFile(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Unlike the executable, the model has no fallback, so a missing file always fails here,
     * before any process starts.
     */
    private static Path resolveModel(String configuredPath) throws IOException {
        Files.createDirectories(whisperDir());
        Path model = configuredPath.isBlank()
                ? whisperDir().resolve(DEFAULT_MODEL)
                : resolveGamePath(configuredPath);
        if (!Files.isRegularFile(model)) {
            throw new IOException("Whisper model not found at " + model + ". Put a ggml model there or set Whisper Model Path.");
        }
        return model;
    }

    /**
     * Relative paths are resolved against the game directory, so "whisper/model.bin" becomes
     * <gameDir>/whisper/model.bin.
     */
    private static Path resolveGamePath(String path) {
        Path parsed = Path.of(path);
        if (parsed.isAbsolute()) {
            return parsed.normalize();
        }
        return FabricLoader.getInstance().getGameDir().resolve(parsed).normalize();
    }

    /**
     * Resolves to <configDir>/core_compaion/whisper, which holds the default model and any
     * executable placed there.
     */
    private static Path whisperDir() {
        return FabricLoader.getInstance().getConfigDir().resolve("core_compaion").resolve("whisper").normalize();
    }

    private static List<String> executableNames() {
        if (isWindows()) {
            return List.of("whisper-cli.exe", "main.exe", "whisper.exe");
        }
        return List.of("whisper-cli", "main", "whisper");
    }

    private static String fallbackExecutableName() {
        return isWindows() ? "whisper-cli.exe" : "whisper-cli";
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Strips bracketed tags at the start of each line and collapses whitespace. "[00:00.000 -->
     * 00:02.000]  hello\n" becomes "hello", and a lone "[BLANK_AUDIO]" becomes "", which
     * transcribe then reports as no text.
     */
    private static String cleanTranscript(String transcript) {
        if (transcript == null) {
            return "";
        }
        return transcript
                .replaceAll("(?m)^\\s*\\[[^\\]]+]\\s*", " ")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Collapses whitespace and caps the message at 220 characters plus "...". A null or blank log
     * gives "no error output".
     */
    private static String summarize(String output) {
        String cleaned = output == null ? "" : output.replaceAll("\\s+", " ").trim();
        if (cleaned.isBlank()) {
            return "no error output";
        }
        return cleaned.length() > 220 ? cleaned.substring(0, 220).trim() + "..." : cleaned;
    }

    /**
     * Sorting paths in reverse puts files before the directories that contain them, so each
     * directory is empty when it is deleted. Failures are ignored so cleanup never hides
     * transcribe's result or exception.
     */
    private static void deleteTempDir(Path tempDir) {
        try (Stream<Path> paths = Files.walk(tempDir)) {
            paths.sorted(Comparator.reverseOrder()).forEach((path) -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }
}
