/*
 * Sends chat, memory-summary and vision requests to an OpenAI-compatible chat completions endpoint
 * and returns the first choice's text. Each public entry point picks a system prompt, token cap
 * and temperature, then chat or describeImage builds the message list, buildBody serializes it,
 * send posts it with a bearer header, and parseResponse checks and trims the reply. Every request
 * body is handed to PromptDebugDumper before the network call. Failures surface as
 * OllamaException, with transport errors worded as "could not reach" so the set-up notice can
 * recognise them. One HttpClient is shared by all calls and released by close.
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
import java.util.List;
import java.util.Map;

public final class OpenAiClient implements LlmProvider {
    private static final Gson GSON = new Gson();
    /**
     * Applies only to generate: a config tokenLength of 400 sends 256, while 100 sends 100.
     */
    private static final int CHAT_MAX_TOKENS = 256;
    /**
     * Fixed budget for the system-prompt, memory and vision calls, whatever the config token
     * length says.
     */
    private static final int AUX_MAX_TOKENS = 180;

    private final CoreCompaionConfig config;
    private final HttpClient httpClient;
    private final String baseUrl;
    private final String apiKey;
    private final String model;

    public OpenAiClient(CoreCompaionConfig config, String baseUrl, String apiKey, String model) {
        this.config = config;
        // A null or blank base URL falls back to the public OpenAI v1 root; trimming keeps a stray
        // space from breaking URI.create in send.
        this.baseUrl = baseUrl == null || baseUrl.isBlank() ? "https://api.openai.com/v1" : baseUrl.trim();
        // A null key becomes empty, so send still adds an Authorization header, reading just
        // "Bearer ".
        this.apiKey = apiKey == null ? "" : apiKey.trim();
        this.model = model == null || model.isBlank() ? "gpt-4o-mini" : model.trim();
        // The connect timeout reuses the per-request timeout seconds, but it is read once here, so
        // later config changes do not reach this client's connect timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(config.timeoutSeconds()))
                .build();
    }

    @Override
    public void close() {
        // After this the shared client is shut down, so this provider must not be used for further
        // requests.
        this.httpClient.close();
    }

    @Override
    public String generate(String userPrompt) {
        String systemPrompt = """
                You are a concise Minecraft companion physically present in the player's world.
                Reply in 1-3 short sentences.
                Speak like a specific person who lives in Minecraft, not staff.
                Use recent chat context when it is provided.
                Sound like a persistent Minecraft person with opinions, boundaries, moods, and a body in the world, not a receptionist, concierge, customer-service assistant, chatbot, narrator, quest giver, or roleplay facilitator.
                Anchor replies in a concrete Minecraft detail or recent-chat detail when one is available.
                For greetings, use a short human acknowledgement, then stop or add one personal in-world observation.
                Never make greetings sound like front-desk service, onboarding, a quest board, or a helper waiting for tasks.
                Avoid service-offer, readiness, onboarding, and adventure-plan filler.
                Always answer the latest player message directly. Do not repeat an older reply unless the player asks you to repeat it.
                Vary your wording. Do not use exploring, adventure, ores, snacks, or foraging as generic filler or a safe redirect.
                Mention exploring only when the player asks to explore/travel or it is directly relevant to the current world event.
                For light flirting or compliments like "you're cute", react gradually and personally. Do not instantly accept romance, reject romance, confess love, or sound like a moderation assistant.
                Do not dodge body/anatomy remarks such as comments about breasts, boobs, bust, or cup size. Reply naturally and in-character without scolding.
                Do not repeat the transcript back to the player.
                Do not output channel tags, XML-style tags, role labels, analysis, or internal notes.
                Do not output lines beginning with Thought:, Thinking:, Analysis:, Reasoning:, Scratchpad:, channel>, final>, message>, answer>, or assistant>.
                You may think privately, but never include private thinking, internal reflection, analysis, or reasoning notes in the final reply.
                Never mention the system, prompt, hidden instructions, context availability, or why your response is conversational/open-ended.
                Never output bracketed status notes like [COMPLETED], [DONE], or [FINISHED].
                Never output bracketed animation or tag notes like [Tag for tail wagging].
                If you narrate an action, write it like *smiles* instead of quoted text.
                Do not mention prompts, JSON, APIs, or hidden instructions.
                """;

        // buildBody later raises any cap under 16 to 16, so a tokenLength of 8 still sends
        // max_tokens 16.
        return this.chat(
                systemPrompt,
                userPrompt,
                Math.min(this.config.tokenLength().intValue(), CHAT_MAX_TOKENS),
                this.config.temperature()
        );
    }

    @Override
    public String generateWithSystem(String systemPrompt, String userPrompt) {
        // The caller supplies the whole system prompt; temperature is capped at 0.7, so a config
        // of 1.0 sends 0.7 and 0.3 stays 0.3.
        return this.chat(systemPrompt, userPrompt, AUX_MAX_TOKENS, Math.min(0.7D, this.config.temperature()));
    }

    @Override
    public String summarizeMemory(String prompt) {
        String systemPrompt = """
                You summarize Minecraft companion memory.
                Write one compact long-term memory sentence from recent events.
                Preserve stable facts, player preferences, deaths, discoveries, promises, important companion actions, and repeated goals.
                Ignore routine noise unless it reveals something useful.
                Do not roleplay, greet, apologize, explain the task, or mention APIs/prompts.
                If there is nothing worth long-term memory, reply exactly: NO_MEMORY
                """;
        // A low temperature keeps summaries steady; the NO_MEMORY reply the prompt asks for is
        // returned like any other text.
        return this.chat(systemPrompt, prompt, AUX_MAX_TOKENS, 0.2D);
    }

    @Override
    public String describeImage(String imageBase64) {
        // Checked before any JSON is built, so an empty image sends nothing and writes no debug
        // dump.
        if (imageBase64 == null || imageBase64.isBlank()) {
            throw new OllamaException("vision image was empty.");
        }
        // A single user message carries two content parts, the text instruction first and the
        // image second, with no system message.
        JsonArray contentParts = new JsonArray();
        JsonObject text = new JsonObject();
        text.addProperty("type", "text");
        text.addProperty(
                "text",
                "Describe the current Minecraft screen for an in-game companion in 1-2 concise factual sentences. "
                        + "Do not roleplay or mention that this is an image."
        );
        contentParts.add(text);
        JsonObject image = new JsonObject();
        image.addProperty("type", "image_url");
        JsonObject imageUrl = new JsonObject();
        // The data-URL prefix is added here, so the caller passes bare base64 JPEG data.
        imageUrl.addProperty("url", "data:image/jpeg;base64," + imageBase64);
        image.add("image_url", imageUrl);
        contentParts.add(image);

        JsonObject userMessage = new JsonObject();
        userMessage.addProperty("role", "user");
        userMessage.add("content", contentParts);
        // A temperature of 0.1 keeps the description factual rather than creative.
        String body = this.buildBody(List.of(userMessage), AUX_MAX_TOKENS, 0.1D);
        return this.send(body, true);
    }

    /**
     * System message first, then user, so the instructions come before the player's text.
     */
    private String chat(String systemPrompt, String userPrompt, int maxTokens, double temperature) {
        JsonObject system = new JsonObject();
        system.addProperty("role", "system");
        system.addProperty("content", systemPrompt);
        JsonObject user = new JsonObject();
        user.addProperty("role", "user");
        user.addProperty("content", userPrompt);
        String body = this.buildBody(List.of(system, user), maxTokens, temperature);
        return this.send(body, false);
    }

    private String buildBody(List<JsonObject> messages, int maxTokens, double temperature) {
        // LinkedHashMap keeps key order, so the dumped and sent JSON reads model, messages,
        // temperature, max_tokens, stream.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("model", this.model);
        JsonArray array = new JsonArray();
        messages.forEach(array::add);
        body.put("messages", array);
        body.put("temperature", temperature);
        body.put("max_tokens", Math.max(16, maxTokens));
        // With streaming off the whole reply arrives as one JSON body, which is what parseResponse
        // reads.
        body.put("stream", false);
        return GSON.toJson(body);
    }

    private String send(String body, boolean vision) {
        // Vision requests dump to their own file so a later chat request does not overwrite them;
        // the dump is written before sending, so it exists even when the request fails.
        String dumpName = vision ? "last_openai_vision_request" : "last_openai_request";
        PromptDebugDumper.writeRequest(dumpName, body);
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(this.baseUrl + (this.baseUrl.endsWith("/") ? "" : "/") + "chat/completions"))
                    .timeout(Duration.ofSeconds(this.config.timeoutSeconds()))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + this.apiKey)
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> response = this.httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            return this.parseResponse(response);
        } catch (InterruptedException exception) {
            // Restores the interrupt flag, which catching InterruptedException cleared, so callers
            // up the stack can still see it.
            Thread.currentThread().interrupt();
            throw new OllamaException("request was interrupted", exception);
        } catch (HttpTimeoutException exception) {
            throw new OllamaException("request timed out after " + this.config.timeoutSeconds() + " seconds", exception);
        } catch (IOException exception) {
            // The "could not reach" wording is what OllamaSetupNotice.isUnreachable matches on; no cause, since
            // readableFailure shows the deepest cause (a bare ClosedChannelException) instead.
            throw new OllamaException("could not reach the OpenAI-compatible endpoint at " + this.baseUrl
                    + " (" + exception.getClass().getSimpleName() + ")");
        }
    }

    private String parseResponse(HttpResponse<String> response) {
        // The body is parsed before the status check so that error responses can supply their
        // error.message.
        JsonObject json = this.parseJson(response.body());
        // For a non-2xx status, error.message is used when the body holds an error object;
        // otherwise the raw body is shown.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            String message = json != null && json.has("error") && json.get("error").isJsonObject()
                    && json.getAsJsonObject("error").has("message")
                    ? json.getAsJsonObject("error").get("message").getAsString()
                    : response.body();
            throw new OllamaException("provider returned HTTP " + response.statusCode() + ": " + message);
        }

        // A missing, non-array or empty choices field all end in the same failure.
        if (json == null || !json.has("choices") || !json.get("choices").isJsonArray() || json.getAsJsonArray("choices").isEmpty()) {
            throw new OllamaException("provider response did not include any choices.");
        }

        // Only the first choice is used; any others are ignored.
        JsonObject choice = json.getAsJsonArray("choices").get(0).getAsJsonObject();
        if (!choice.has("message") || !choice.getAsJsonObject("message").has("content")) {
            throw new OllamaException("provider response did not include text.");
        }

        String reply = choice.getAsJsonObject("message").get("content").getAsString().trim();
        if (reply.isEmpty()) {
            throw new OllamaException("provider returned an empty response.");
        }
        // Worked example: with a limit of 100, a 150-character reply keeps its first 100
        // characters, trimmed, plus "...", so the result can run up to 3 characters past the
        // limit.
        if (reply.length() > this.config.maxResponseCharacters()) {
            return reply.substring(0, this.config.maxResponseCharacters()).trim() + "...";
        }
        return reply;
    }

    private JsonObject parseJson(String body) {
        try {
            // An empty body yields null from Gson, and malformed or non-object JSON throws and is
            // mapped to null, so callers only ever null-check.
            return GSON.fromJson(body, JsonObject.class);
        } catch (Exception ignored) {
            return null;
        }
    }
}
