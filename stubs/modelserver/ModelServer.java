// Stand-in for the local Ollama server and the OpenAI-compatible service (chat, vision, speech):
// a loopback HTTP server whose replies are derived from each request, for runs where neither exists.
package modelserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public final class ModelServer {
    private static final Gson GSON = new Gson();
    private static final String DEFAULT_OLLAMA_URL = "http://localhost:11434";
    /** Models "installed" on this server; /api/pull adds to it. */
    private static final Set<String> MODELS = ConcurrentHashMap.newKeySet();

    private ModelServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 0) {
            start(Integer.parseInt(args[0]));
        } else if (startIfConfigured().isEmpty()) {
            System.err.println("[modelserver] nothing started");
            System.exit(1);
        }
    }

    /** Starts on the loopback ports named by the Ollama URL (and a loopback OpenAI base URL), if free. */
    public static Set<Integer> startIfConfigured() {
        Path dir = Path.of(System.getProperty("corecompaion.configDir", "run/config"));
        Set<Integer> ports = new LinkedHashSet<>();
        addPort(ports, read(dir.resolve("core_compaion.json"), "ollamaUrl", DEFAULT_OLLAMA_URL));
        addPort(ports, read(dir.resolve("core_compaion_providers.json"), "openAiBaseUrl", ""));
        Set<Integer> started = new LinkedHashSet<>();
        for (int port : ports) {
            try {
                start(port);
                started.add(port);
            } catch (IOException e) {
                System.err.println("[modelserver] port " + port + " not available (" + e.getMessage() + "); a real server may be running");
            }
        }
        return started;
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ModelServer::handle);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "modelserver-" + port);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.out.println("[modelserver] listening on " + server.getAddress());
        return server;
    }

    private static String read(Path file, String key, String fallback) {
        try {
            JsonObject json = GSON.fromJson(Files.readString(file), JsonObject.class);
            if (json != null && json.has(key) && !json.get(key).getAsString().isBlank()) {
                return json.get(key).getAsString().trim();
            }
        } catch (Exception ignored) {
            // Missing or unreadable file: the mod falls back to its defaults too.
        }
        return fallback;
    }

    private static void addPort(Set<Integer> ports, String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost();
            if (host != null && (host.equalsIgnoreCase("localhost") || InetAddress.getByName(host).isLoopbackAddress())) {
                ports.add(uri.getPort() > 0 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80);
            }
        } catch (Exception ignored) {
            // Blank or remote URL: nothing to stand in for.
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = raw.isBlank() ? new JsonObject() : GSON.fromJson(raw, JsonObject.class);
            if (path.equals("/api/tags")) {
                JsonArray models = new JsonArray();
                for (String name : MODELS) {
                    JsonObject model = new JsonObject();
                    model.addProperty("name", name);
                    model.addProperty("model", name);
                    models.add(model);
                }
                JsonObject reply = new JsonObject();
                reply.add("models", models);
                send(exchange, 200, reply);
            } else if (path.equals("/api/pull")) {
                String name = str(body, "model").isBlank() ? str(body, "name") : str(body, "model");
                MODELS.add(name);
                boolean stream = !body.has("stream") || body.get("stream").getAsBoolean();
                String done = "{\"status\":\"success\"}";
                sendText(exchange, 200, stream ? "{\"status\":\"pulling manifest\"}\n" + done + "\n" : done,
                        stream ? "application/x-ndjson" : "application/json");
            } else if (path.equals("/api/chat") || path.equals("/api/generate")) {
                StringBuilder system = new StringBuilder();
                StringBuilder user = new StringBuilder();
                String image = null;
                if (body.has("messages")) {
                    for (JsonElement element : body.getAsJsonArray("messages")) {
                        JsonObject message = element.getAsJsonObject();
                        ("system".equals(str(message, "role")) ? system : user).append(str(message, "content")).append('\n');
                        if (message.has("images") && !message.getAsJsonArray("images").isEmpty()) {
                            image = message.getAsJsonArray("images").get(0).getAsString();
                        }
                    }
                } else {
                    system.append(str(body, "system"));
                    user.append(str(body, "prompt"));
                    if (body.has("images") && !body.getAsJsonArray("images").isEmpty()) {
                        image = body.getAsJsonArray("images").get(0).getAsString();
                    }
                }
                String text = Replies.answer(system.toString(), user.toString(), image);
                JsonObject reply = new JsonObject();
                reply.addProperty("model", str(body, "model"));
                reply.addProperty("created_at", java.time.Instant.now().toString());
                if (path.equals("/api/chat")) {
                    JsonObject message = new JsonObject();
                    message.addProperty("role", "assistant");
                    message.addProperty("content", text);
                    reply.add("message", message);
                } else {
                    reply.addProperty("response", text);
                }
                reply.addProperty("done", true);
                reply.addProperty("done_reason", "stop");
                send(exchange, 200, reply);
            } else if (path.endsWith("/chat/completions")) {
                StringBuilder system = new StringBuilder();
                StringBuilder user = new StringBuilder();
                String image = null;
                for (JsonElement element : body.getAsJsonArray("messages")) {
                    JsonObject message = element.getAsJsonObject();
                    StringBuilder target = "system".equals(str(message, "role")) ? system : user;
                    JsonElement content = message.get("content");
                    if (content != null && content.isJsonArray()) {
                        for (JsonElement part : content.getAsJsonArray()) {
                            JsonObject p = part.getAsJsonObject();
                            if (p.has("image_url")) {
                                String url = str(p.getAsJsonObject("image_url"), "url");
                                image = url.substring(url.indexOf(',') + 1);
                            } else {
                                target.append(str(p, "text")).append('\n');
                            }
                        }
                    } else if (content != null) {
                        target.append(content.getAsString()).append('\n');
                    }
                }
                JsonObject message = new JsonObject();
                message.addProperty("role", "assistant");
                message.addProperty("content", Replies.answer(system.toString(), user.toString(), image));
                JsonObject choice = new JsonObject();
                choice.addProperty("index", 0);
                choice.add("message", message);
                choice.addProperty("finish_reason", "stop");
                JsonArray choices = new JsonArray();
                choices.add(choice);
                JsonObject reply = new JsonObject();
                reply.addProperty("id", "chatcmpl-stub-" + System.nanoTime());
                reply.addProperty("object", "chat.completion");
                reply.addProperty("model", str(body, "model"));
                reply.add("choices", choices);
                send(exchange, 200, reply);
            } else if (path.endsWith("/audio/speech")) {
                byte[] wav = speech(str(body, "input"));
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, wav.length);
                exchange.getResponseBody().write(wav);
            } else {
                JsonObject error = new JsonObject();
                error.addProperty("error", "unknown endpoint " + exchange.getRequestMethod() + " " + path);
                send(exchange, 404, error);
            }
        } catch (RuntimeException e) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "bad request: " + e);
            send(exchange, 400, error);
        }
    }

    static String str(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
    }

    private static void send(HttpExchange exchange, int status, JsonObject json) throws IOException {
        sendText(exchange, status, GSON.toJson(json), "application/json");
    }

    private static void sendText(HttpExchange exchange, int status, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** espeak-ng's WAV of the text when installed, else a silent 16 kHz mono WAV about as long as the text. */
    private static byte[] speech(String text) {
        try {
            Process process = new ProcessBuilder("espeak-ng", "--stdout", text).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            byte[] wav = process.getInputStream().readAllBytes();
            if (process.waitFor() == 0 && wav.length > 44) {
                return wav;
            }
        } catch (IOException | InterruptedException ignored) {
            // Not installed: fall through to silence.
        }
        int samples = 16000 * Math.min(6000, 400 + 60 * text.length()) / 1000;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int dataBytes = samples * 2;
        out.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(out, 36 + dataBytes, 4);
        out.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(out, 16, 4);
        le(out, 1, 2);
        le(out, 1, 2);
        le(out, 16000, 4);
        le(out, 32000, 4);
        le(out, 2, 2);
        le(out, 16, 2);
        out.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(out, dataBytes, 4);
        out.writeBytes(new byte[dataBytes]);
        return out.toByteArray();
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write(value >>> (8 * i) & 0xFF);
        }
    }

    /** "A 640x360 view, mostly sky blue (41%) and green (27%); sky blue above, green below; fairly bright." */
    static String describeImage(String base64) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            image = null;
        }
        if (image == null) {
            return "The screen capture could not be decoded (" + base64.length() + " base64 characters).";
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int step = Math.max(1, Math.max(w, h) / 160);
        java.util.Map<String, Integer> all = new java.util.HashMap<>();
        java.util.Map<String, Integer> top = new java.util.HashMap<>();
        java.util.Map<String, Integer> bottom = new java.util.HashMap<>();
        long brightness = 0;
        int count = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                int rgb = image.getRGB(x, y);
                int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                String name = colourName(r, g, b);
                all.merge(name, 1, Integer::sum);
                (y < h / 2 ? top : bottom).merge(name, 1, Integer::sum);
                brightness += (r * 299 + g * 587 + b * 114) / 1000;
                count++;
            }
        }
        java.util.List<java.util.Map.Entry<String, Integer>> ranked = new java.util.ArrayList<>(all.entrySet());
        ranked.sort(java.util.Map.Entry.<String, Integer>comparingByValue().reversed());
        StringBuilder text = new StringBuilder("A " + w + "x" + h + " view, mostly " + ranked.get(0).getKey()
                + " (" + 100 * ranked.get(0).getValue() / count + "%)");
        if (ranked.size() > 1) {
            text.append(" and ").append(ranked.get(1).getKey()).append(" (").append(100 * ranked.get(1).getValue() / count).append("%)");
        }
        String above = java.util.Collections.max(top.entrySet(), java.util.Map.Entry.comparingByValue()).getKey();
        String below = bottom.isEmpty() ? above : java.util.Collections.max(bottom.entrySet(), java.util.Map.Entry.comparingByValue()).getKey();
        if (!above.equals(below)) {
            text.append("; ").append(above).append(" above, ").append(below).append(" below");
        }
        long mean = brightness / count;
        return text.append("; ").append(mean < 60 ? "very dark" : mean < 110 ? "fairly dark" : mean < 170 ? "moderately lit" : "bright")
                .append(" overall.").toString();
    }

    private static String colourName(int r, int g, int b) {
        float[] hsb = java.awt.Color.RGBtoHSB(r, g, b, null);
        float hue = hsb[0] * 360, sat = hsb[1], val = hsb[2];
        if (val < 0.18f) return "black";
        if (sat < 0.15f) return val > 0.85f ? "white" : "gray";
        if (hue < 15 || hue >= 340) return val < 0.5f ? "dark red" : "red";
        if (hue < 40) return val < 0.6f ? "brown" : "orange";
        if (hue < 70) return "yellow";
        if (hue < 160) return val < 0.5f ? "dark green" : "green";
        if (hue < 200) return "cyan";
        if (hue < 250) return sat < 0.5f ? "sky blue" : "blue";
        if (hue < 300) return "purple";
        return "pink";
    }
}
