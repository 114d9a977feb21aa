/*
 * Writes prompts and request bodies as debug files under the Fabric config directory, but only
 * when the loaded config enables prompt debug dumps. writePrompt wraps text in a header with its
 * name and timestamp as .txt, and writeRequest stores raw JSON as .json. Both go through write,
 * which also overwrites a fixed "latest" copy for that extension. The target path is returned
 * either way.
 */
package com.rentaren.corecompaion.ollama;

import com.rentaren.corecompaion.CoreCompaionMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

public final class PromptDebugDumper {
    private static final String DEBUG_DIR = "core_compaion/debug_prompts";

    private PromptDebugDumper() {
    }

    public static Path debugDirectory() {
        return FabricLoader.getInstance().getConfigDir().resolve(DEBUG_DIR);
    }

    public static Path writePrompt(String name, String prompt) {
        String body = prompt == null ? "" : prompt;
        String contents = """
                CoreCompanion prompt debug dump
                Name: %s
                Generated: %s

                --- PROMPT START ---
                %s
                --- PROMPT END ---
                """.formatted(safeName(name), Instant.now(), body);
        return write(name, ".txt", contents);
    }

    public static Path writeRequest(String name, String requestJson) {
        // A null request becomes "{}" so the file is still valid JSON.
        return write(name, ".json", requestJson == null ? "{}" : requestJson);
    }

    private static Path write(String name, String extension, String contents) {
        Path directory = debugDirectory();
        String fileName = safeName(name) + extension;
        Path target = directory.resolve(fileName);

        // If config is not loaded or dumps are off, the path is returned without touching disk.
        if (CoreCompaionMod.config() == null || !CoreCompaionMod.config().promptDebugDumpsEnabled()) {
            return target;
        }

        try {
            Files.createDirectories(directory);
            Files.writeString(target, contents, StandardCharsets.UTF_8);
            if (extension.equals(".txt")) {
                Files.writeString(directory.resolve("latest_prompt.txt"), contents, StandardCharsets.UTF_8);
            } else if (extension.equals(".json")) {
                Files.writeString(directory.resolve("latest_ollama_request.json"), contents, StandardCharsets.UTF_8);
            }
        } catch (IOException exception) {
            // Write failures are logged and swallowed, so dumping never breaks the request that
            // triggered it.
            CoreCompaionMod.LOGGER.warn("Could not write CoreCompanion prompt debug file {}.", target, exception);
        }

        return target;
    }

    /**
     * For example, "Last OpenAI Request!" becomes "last_openai_request"; a null, empty or
     * all-symbol name becomes "prompt".
     */
    private static String safeName(String name) {
        String safe = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        safe = safe.replaceAll("[^a-z0-9_\\-]+", "_");
        safe = safe.replaceAll("_+", "_");
        safe = safe.replaceAll("^_+|_+$", "");
        return safe.isBlank() ? "prompt" : safe;
    }
}
