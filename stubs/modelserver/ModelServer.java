// Stand-in for the local Ollama server and the OpenAI-compatible service (chat, vision, speech):
// a loopback HTTP server whose replies are derived from each request, for runs where neither exists.
package modelserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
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
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Serves chat, speech and model-list requests on loopback ports, taking the ports from the command
 * line or from the mod's config files, and runs its handlers on a cached pool of daemon threads.
 * Every request goes through handle, which parses the JSON body, routes it by path and answers
 * through send; any runtime error becomes a 400. The MODELS set is the only state shared across
 * requests.
 */
public final class ModelServer {
    private static final Gson GSON = new Gson();
    /** Models "installed" here; /api/pull adds to it. */
    private static final Set<String> MODELS = ConcurrentHashMap.newKeySet();

    private ModelServer() {
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length > 0) {
            start(Integer.parseInt(args[0]));
        } else if (startIfConfigured().isEmpty()) {
            System.exit(1);
        }
        Thread.currentThread().join();
    }

    /** Starts on the loopback ports named by the Ollama URL and by a loopback OpenAI base URL, where free. */
    public static Set<Integer> startIfConfigured() {
        Path dir = Path.of(System.getProperty("corecompaion.configDir", "run/config"));
        Set<Integer> ports = new LinkedHashSet<>();
        addPort(ports, read(dir.resolve("core_compaion.json"), "ollamaUrl", "http://localhost:11434"));
        addPort(ports, read(dir.resolve("core_compaion_providers.json"), "openAiBaseUrl", ""));
        Set<Integer> started = new LinkedHashSet<>();
        for (int port : ports) {
            try {
                start(port);
                started.add(port);
            } catch (IOException e) {
                System.err.println("[modelserver] port " + port + " not available: " + e.getMessage());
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
        // Started from a daemon thread, so the dispatcher is a daemon too and never holds the JVM open.
        try {
            Thread.ofPlatform().daemon().start(server::start).join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.out.println("[modelserver] listening on " + server.getAddress());
        return server;
    }

    private static String read(Path file, String key, String fallback) {
        try {
            JsonObject json = GSON.fromJson(Files.readString(file), JsonObject.class);
            String value = str(json, key);
            return value.isBlank() ? fallback : value.trim();
        } catch (Exception missing) {
            return fallback;
        }
    }

    private static void addPort(Set<Integer> ports, String url) {
        try {
            URI uri = URI.create(url);
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            // Checked by name only, so a remote URL costs no DNS lookup.
            if (host.equals("localhost") || host.startsWith("127.") || host.equals("[::1]")) {
                ports.add(uri.getPort() > 0 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80);
            }
        } catch (Exception remoteOrBlank) {
            // Nothing to stand in for.
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject body = raw.isBlank() ? new JsonObject() : GSON.fromJson(raw, JsonObject.class);
            if (path.equals("/api/tags")) {
                // The set starts empty, so a fresh server lists no models until a pull adds one.
                send(exchange, 200, Map.of("models", MODELS.stream().map(name -> Map.of("name", name, "model", name)).toList()));
            } else if (path.equals("/api/pull")) {
                // Unlike Ollama, which downloads the model and streams its progress by default,
                // this only records the name and reports success at once.
                MODELS.add(str(body, "model").isBlank() ? str(body, "name") : str(body, "model"));
                send(exchange, 200, Map.of("status", "success"));
            } else if (path.equals("/api/chat") || path.endsWith("/chat/completions")) {
                // Ollama puts images in a message's "images"; OpenAI sends content parts with a data URL.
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
                            }
                            target.append(str(p, "text")).append('\n');
                        }
                    } else {
                        target.append(str(message, "content")).append('\n');
                    }
                    if (message.has("images") && !message.getAsJsonArray("images").isEmpty()) {
                        image = message.getAsJsonArray("images").get(0).getAsString();
                    }
                }
                Map<String, String> reply = Map.of("role", "assistant", "content", Replies.answer(system.toString(), user.toString(), image));
                // The reply is always one complete JSON object, and the stream flag is ignored.
                // Ollama's chat streams by default and OpenAI's streams on request. No token usage
                // is reported either.
                send(exchange, 200, path.equals("/api/chat")
                        ? Map.of("model", str(body, "model"), "message", reply, "done", true, "done_reason", "stop")
                        : Map.of("object", "chat.completion", "model", str(body, "model"),
                                "choices", List.of(Map.of("index", 0, "message", reply, "finish_reason", "stop"))));
            } else if (path.endsWith("/audio/speech")) {
                // The reply is always WAV, whatever format is requested, while OpenAI's speech
                // endpoint defaults to MP3. The voice and model fields are ignored.
                byte[] wav = speech(str(body, "input"));
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                exchange.sendResponseHeaders(200, wav.length);
                exchange.getResponseBody().write(wav);
            } else {
                send(exchange, 404, Map.of("error", "unknown endpoint " + exchange.getRequestMethod() + " " + path));
            }
        } catch (RuntimeException e) {
            send(exchange, 400, Map.of("error", "bad request: " + e));
        }
    }

    static String str(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** espeak-ng's WAV of the text when installed, else a silent 16 kHz WAV about as long as the text. */
    private static byte[] speech(String text) throws IOException {
        Path file = Files.createTempFile("modelserver", ".wav");
        try {
            Process process = new ProcessBuilder("espeak-ng", "-w", file.toString(), text)
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (process.waitFor() == 0 && Files.size(file) > 44) {
                return Files.readAllBytes(file);
            }
        } catch (IOException | InterruptedException notInstalled) {
            // Fall through to silence.
        } finally {
            Files.deleteIfExists(file);
        }
        int frames = 16 * Math.min(6000, 400 + 60 * text.length());
        AudioFormat format = new AudioFormat(16000F, 16, 1, true, false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[frames * 2]), format, frames), AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** For example "A 640x360 view, mostly sky blue (41%) and green (27%); bright overall." */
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
        int w = image.getWidth(), h = image.getHeight(), step = Math.max(1, Math.max(w, h) / 160), count = 0;
        Map<String, Integer> all = new HashMap<>();
        long light = 0;
        for (int y = 0; y < h; y += step) {
            for (int x = 0; x < w; x += step) {
                Color c = new Color(image.getRGB(x, y));
                all.merge(colourName(c), 1, Integer::sum);
                light += (c.getRed() * 299L + c.getGreen() * 587L + c.getBlue() * 114L) / 1000;
                count++;
            }
        }
        List<Map.Entry<String, Integer>> ranked = new ArrayList<>(all.entrySet());
        ranked.sort(Map.Entry.<String, Integer>comparingByValue().reversed());
        StringBuilder text = new StringBuilder("A " + w + "x" + h + " view, mostly ");
        for (int i = 0; i < Math.min(2, ranked.size()); i++) {
            text.append(i > 0 ? " and " : "").append(ranked.get(i).getKey()).append(" (").append(100 * ranked.get(i).getValue() / count).append("%)");
        }
        long mean = light / count;
        return text.append("; ").append(mean < 60 ? "very dark" : mean < 110 ? "fairly dark" : mean < 170 ? "moderately lit" : "bright").append(" overall.").toString();
    }

    private static String colourName(Color c) {
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        float hue = hsb[0] * 360;
        if (hsb[2] < 0.18f) return "black";
        if (hsb[1] < 0.15f) return hsb[2] > 0.85f ? "white" : "gray";
        if (hue < 15 || hue >= 340) return "red";
        if (hue < 40) return hsb[2] < 0.6f ? "brown" : "orange";
        if (hue < 70) return "yellow";
        if (hue < 160) return hsb[2] < 0.5f ? "dark green" : "green";
        if (hue < 200) return "cyan";
        if (hue < 250) return hsb[1] < 0.5f ? "sky blue" : "blue";
        return hue < 300 ? "purple" : "pink";
    }
}
