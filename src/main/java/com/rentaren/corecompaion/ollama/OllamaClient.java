/*
 * Sends every model request as one non-streaming POST to the base URL plus /api/chat. The three
 * text methods and describeImage differ only in the model, system message, token cap, temperature
 * and think value they pass to chat, which builds the JSON body. send posts that body and turns
 * transport failures into OllamaException, and parseResponse turns the reply into trimmed text
 * capped at maxResponseCharacters. The URL and connect timeout are read once at construction; the
 * model, request timeout and limits are read from config on each call.
 */
package com.rentaren.corecompaion.ollama;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.rentaren.corecompaion.config.CoreCompaionConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client for a local Ollama server's /api/chat endpoint. The chat model, temperature, length and
 * thinking level come from the config; describeImage uses the configured vision model.
 */
public final class OllamaClient implements LlmProvider {
    private static final Gson GSON = new Gson();
    private static final int AUX_MAX_TOKENS = 180;
    private static final String SUMMARY_SYSTEM_PROMPT = """
            You summarize Minecraft companion memory into one compact long-term memory sentence.
            Keep stable facts, player preferences, deaths, discoveries, promises and repeated goals; skip routine noise.
            Do not roleplay, greet or mention prompts.
            If there is nothing worth long-term memory, reply exactly: NO_MEMORY
            """;
    private static final String VISION_PROMPT = "Describe the current Minecraft screen for an in-game companion in 1-2 concise factual sentences. "
            + "Do not roleplay or mention that this is an image.";

    private final CoreCompaionConfig config;
    private final HttpClient httpClient;
    private final String baseUrl;

    public OllamaClient(CoreCompaionConfig config) {
        this.config = config;
        String url = config.ollamaUrl() == null || config.ollamaUrl().isBlank() ? "http://localhost:11434" : config.ollamaUrl().trim();
        this.baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.timeoutSeconds()))
                .build();
    }

    /** The prompt is self-contained (persona, context and format), so no system message is sent. */
    @Override
    public String generate(String prompt) {
        // Uses the configured token length and temperature unchanged.
        return this.chat(this.config.model(), null, prompt, null, this.config.tokenLength(), this.config.temperature(),
                this.config.ollamaThinkValue(), "last_ollama_request");
    }

    @Override
    public String generateWithSystem(String systemPrompt, String userPrompt) {
        // Auxiliary calls cap output at AUX_MAX_TOKENS and cap temperature at 0.7, so a configured
        // 1.0 sends 0.7 while 0.5 stays 0.5.
        return this.chat(this.config.model(), systemPrompt, userPrompt, null, AUX_MAX_TOKENS, Math.min(0.7D, this.config.temperature()),
                this.config.ollamaThinkValue(), "last_ollama_request");
    }

    @Override
    public String summarizeMemory(String prompt) {
        // Fixed low temperature of 0.2; a NO_MEMORY reply comes back as ordinary text for the
        // caller to check.
        return this.chat(this.config.model(), SUMMARY_SYSTEM_PROMPT, prompt, null, AUX_MAX_TOKENS, 0.2D,
                this.config.ollamaThinkValue(), "last_ollama_request");
    }

    /**
     * Returns "" when the vision model answers with nothing, so the vision client can back off
     * instead of treating it as an error.
     */
    @Override
    public String describeImage(String base64Image) {
        if (base64Image == null || base64Image.isBlank()) {
            throw new OllamaException("vision image was empty.");
        }
        String visionModel = this.config.visionModelValue();
        if (visionModel.isBlank()) {
            throw new OllamaException("no vision model is configured (visionModel in core_compaion.json).");
        }
        try {
            // think is null, so the field is left out of the vision request, and the request is
            // dumped under its own name.
            return this.chat(visionModel, null, VISION_PROMPT, base64Image, AUX_MAX_TOKENS, 0.1D, null, "last_ollama_vision_request");
        } catch (OllamaException exception) {
            // Matches the message parseResponse throws for an empty reply; any other failure is
            // rethrown unchanged.
            if (exception.getMessage().contains("empty response")) {
                return "";
            }
            throw exception;
        }
    }

    private String chat(String model, String systemPrompt, String userPrompt, String imageBase64, int maxTokens,
                        double temperature, Object think, String dumpName) {
        // The system message goes first when present; the image rides on the user message as a
        // one-element images array.
        JsonArray messages = new JsonArray();
        if (systemPrompt != null) {
            messages.add(message("system", systemPrompt));
        }
        JsonObject user = message("user", userPrompt == null ? "" : userPrompt);
        if (imageBase64 != null) {
            JsonArray images = new JsonArray();
            images.add(imageBase64);
            user.add("images", images);
        }
        messages.add(user);

        // Insertion order is kept, so "model" comes first in dumps.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", model);
        body.put("messages", messages);
        body.put("stream", false);
        // Ollama's think accepts true/false or "low"/"medium"/"high"; it is left out for models
        // without thinking levels, which may reject the field.
        if (think != null) {
            body.put("think", think);
        }
        Map<String, Object> options = new LinkedHashMap<>();
        options.put("temperature", temperature);
        // num_predict never drops below 16, so a configured tokenLength of 0 still sends 16.
        options.put("num_predict", Math.max(16, maxTokens));
        body.put("options", options);
        return this.send(GSON.toJson(body), dumpName);
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content);
        return message;
    }

    private String send(String body, String dumpName) {
        // The body is dumped before sending, so a request that fails still leaves its dump behind.
        PromptDebugDumper.writeRequest(dumpName, body);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(this.baseUrl + "/api/chat"))
                    .timeout(Duration.ofSeconds(this.config.timeoutSeconds()))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            return this.parseResponse(this.httpClient.send(request, HttpResponse.BodyHandlers.ofString()));
        } catch (InterruptedException exception) {
            // Restores the interrupt flag so the calling thread can still see it after the
            // exception.
            Thread.currentThread().interrupt();
            throw new OllamaException("request was interrupted", exception);
        } catch (HttpTimeoutException exception) {
            // No cause: readableFailure uses the deepest cause's text, and "timed out" must win.
            throw new OllamaException("Ollama request timed out after " + this.config.timeoutSeconds() + " seconds.");
        } catch (IOException exception) {
            // No cause either: the JDK's root cause is a bare ClosedChannelException, which the
            // set-up notice would not recognise.
            throw new OllamaException("could not reach Ollama at " + this.baseUrl + " (" + exception.getClass().getSimpleName()
                    + "). Is Ollama running?");
        }
    }

    private String parseResponse(HttpResponse<String> response) {
        JsonObject json;
        try {
            // A body that is not JSON leaves json null, so an HTTP error still reports the raw
            // body text.
            json = GSON.fromJson(response.body(), JsonObject.class);
        } catch (Exception ignored) {
            json = null;
        }
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            String message = json != null && json.has("error") ? json.get("error").getAsString() : response.body();
            throw new OllamaException("Ollama returned HTTP " + response.statusCode() + ": " + message);
        }
        // Only message.content is used; a separate message.thinking field is ignored.
        String reply = json != null && json.has("message") && json.get("message").isJsonObject()
                && json.getAsJsonObject("message").has("content")
                ? json.getAsJsonObject("message").get("content").getAsString().trim()
                : "";
        // A missing message, a missing content field and whitespace-only content all end here;
        // describeImage depends on this exact message text.
        if (reply.isEmpty()) {
            throw new OllamaException("Ollama returned an empty response.");
        }
        if (reply.length() > this.config.maxResponseCharacters()) {
            // Example: with maxResponseCharacters 500 and a 620-character reply, the first 500
            // characters are kept, trimmed and followed by "...", so the result can reach 503
            // characters.
            return reply.substring(0, this.config.maxResponseCharacters()).trim() + "...";
        }
        return reply;
    }
}
