/*
 * Makes sure the configured chat model exists on the Ollama server. pullOnJoin skips the check
 * when the OpenAI provider is in use; otherwise it shares one asynchronous ensureModel run per
 * base URL and model through IN_FLIGHT. ensureModel asks /api/tags and returns early when the
 * model is listed; if not, it posts a blocking /api/pull that must report success. Progress and
 * failure messages reach the player through tell, which hands them to the server thread. Failures
 * do not escape the returned future: the player is told, and the future completes false.
 */
package com.rentaren.corecompaion.ollama;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.config.CoreCompaionConfig;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Makes sure the configured chat model is installed on the Ollama server when a player joins,
 * pulling it when /api/tags does not list it. The future completes true once the model is ready.
 */
public final class OllamaModelPullService {
    private static final Gson GSON = new Gson();
    /** One check or pull per server URL and model, shared by players who join meanwhile. */
    private static final Map<String, CompletableFuture<Boolean>> IN_FLIGHT = new ConcurrentHashMap<>();

    private OllamaModelPullService() {
    }

    public static CompletableFuture<Boolean> pullOnJoin(class_3222 player) {
        LlmConfig providers = CoreCompaionMod.llmConfig();
        // The cloud provider needs no local model.
        if (providers != null && providers.usesOpenAiLlm()) {
            return CompletableFuture.completedFuture(true);
        }
        CoreCompaionConfig config = CoreCompaionMod.config();
        // Uses the same URL default and trailing-slash trim as OllamaClient, so the key names the
        // server the chat client will call.
        String url = config.ollamaUrl() == null || config.ollamaUrl().isBlank() ? "http://localhost:11434" : config.ollamaUrl().trim();
        String baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        String model = config.model();
        String key = baseUrl + "|" + model;
        // The first joiner's player is captured in the shared task, so download and ready messages
        // from a shared check reach only that player.
        CompletableFuture<Boolean> shared = IN_FLIGHT.computeIfAbsent(key, ignored -> {
            CompletableFuture<Boolean> future = CompletableFuture.supplyAsync(() -> ensureModel(player, baseUrl, model, config.timeoutSeconds()));
            // Removing the entry on completion lets a later join check again instead of reusing a
            // finished result.
            future.whenComplete((ready, failure) -> IN_FLIGHT.remove(key));
            return future;
        });
        // handle runs once for each caller, so every waiting player gets a failure notice. It is
        // the set-up hint when OllamaSetupNotice recognises the failure, and a readable message
        // otherwise.
        return shared.handle((ready, failure) -> {
            if (failure == null) {
                return ready;
            }
            tell(player, () -> {
                if (!OllamaSetupNotice.notifyIfUnreachable(player, failure)) {
                    player.method_7353(class_2561.method_43470("CoreCompanion could not prepare the model " + model + ": "
                            + CoreCompaionResponder.readableFailure(failure)), false);
                }
            });
            return false;
        });
    }

    private static boolean ensureModel(class_3222 player, String baseUrl, String model, int timeoutSeconds) {
        // try-with-resources closes this HttpClient when each check ends.
        try (HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(timeoutSeconds)).build()) {
            JsonObject tags = request(client, HttpRequest.newBuilder(URI.create(baseUrl + "/api/tags"))
                    .timeout(Duration.ofSeconds(timeoutSeconds)).GET().build());
            // A missing or non-array "models" field counts as not installed and leads to a pull.
            if (tags.has("models") && tags.get("models").isJsonArray()) {
                for (JsonElement entry : tags.getAsJsonArray("models")) {
                    JsonObject installed = entry.getAsJsonObject();
                    // Both the "name" and "model" fields are compared, and either one matching is
                    // enough.
                    if (sameModel(installed, "name", model) || sameModel(installed, "model", model)) {
                        return true;
                    }
                }
            }
            tell(player, () -> player.method_7353(class_2561.method_43470("Downloading the companion's model " + model
                    + " through Ollama. This can take a few minutes..."), false));
            JsonObject body = new JsonObject();
            body.addProperty("model", model);
            // Older servers read "name".
            body.addProperty("name", model);
            body.addProperty("stream", false);
            // No request timeout: a first download can take far longer than a chat reply.
            JsonObject result = request(client, HttpRequest.newBuilder(URI.create(baseUrl + "/api/pull"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body))).build());
            // A missing status reads as empty and fails the check.
            String status = result.has("status") ? result.get("status").getAsString() : "";
            if (!"success".equalsIgnoreCase(status)) {
                throw new OllamaException("pulling " + model + " ended with status '" + status + "'.");
            }
            tell(player, () -> player.method_7353(class_2561.method_43470("Model " + model + " is ready."), false));
            return true;
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new OllamaException("model check was interrupted", exception);
        } catch (java.io.IOException exception) {
            throw new OllamaException("could not reach Ollama at " + baseUrl + " (" + exception.getClass().getSimpleName()
                    + "). Is Ollama running?");
        }
    }

    private static JsonObject request(HttpClient client, HttpRequest request) throws java.io.IOException, InterruptedException {
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        JsonObject json;
        try {
            json = GSON.fromJson(response.body(), JsonObject.class);
        } catch (Exception ignored) {
            json = null;
        }
        // Unlike OllamaClient.parseResponse, a 2xx reply that is not a JSON object also fails
        // here, because the callers read fields from the result.
        if (response.statusCode() < 200 || response.statusCode() >= 300 || json == null) {
            String message = json != null && json.has("error") ? json.get("error").getAsString() : response.body();
            throw new OllamaException("Ollama returned HTTP " + response.statusCode() + ": " + message);
        }
        return json;
    }

    /** "llama3" and "llama3:latest" name the same model. */
    private static boolean sameModel(JsonObject installed, String field, String model) {
        if (!installed.has(field) || model == null) {
            return false;
        }
        String name = installed.get(field).getAsString();
        // Example: model "llama3" matches installed "llama3:latest", and model "llama3:latest"
        // matches installed "llama3". The 7 characters cut off are ":latest".
        return name.equalsIgnoreCase(model) || name.equalsIgnoreCase(model + ":latest")
                || model.endsWith(":latest") && name.equalsIgnoreCase(model.substring(0, model.length() - 7));
    }

    /** Runs a chat message on the server thread while the player is still online. */
    private static void tell(class_3222 player, Runnable message) {
        // Without a server the message is dropped. The method_14239 check runs on the server
        // thread when the message is delivered, not when tell is called.
        MinecraftServer server = player.method_5682();
        if (server != null) {
            server.execute(() -> {
                if (!player.method_14239()) {
                    message.run();
                }
            });
        }
    }
}
