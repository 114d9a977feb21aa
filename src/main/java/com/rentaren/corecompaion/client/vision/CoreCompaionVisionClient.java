/*
 * Captures the game framebuffer, asks an Ollama vision model to describe it, and sends the cleaned
 * summary to the server as a VisionContextPayload. A capture starts either automatically from
 * tick, paced by nextCaptureMillis, or from the look key through captureOnDemand. Both paths hand
 * the image to receiveScreenshot, which copies the pixels and passes JPEG encoding and the model
 * call to the single vision thread. CAPTURE_RUNNING allows one capture in flight and is cleared on
 * every path that ends a capture. Status messages to the player share one 30-second rate limit.
 */
package com.rentaren.corecompaion.client.vision;

import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.config.CoreCompaionConfig;
import com.rentaren.corecompaion.network.VisionContextPayload;
import com.rentaren.corecompaion.ollama.OllamaClient;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1011;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_318;
import net.minecraft.class_3675;
import org.lwjgl.glfw.GLFW;

public final class CoreCompaionVisionClient {
    /**
     * Longest side, in pixels, of the image sent to the model; larger screenshots are scaled down
     * in scale.
     */
    private static final int MAX_IMAGE_SIZE = 640;
    /**
     * A single daemon thread runs encoding and model calls one at a time, off the client thread,
     * and never keeps the JVM alive.
     */
    private static final ExecutorService VISION_EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "core-compaion-vision");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Floor on the automatic interval when chat and vision models differ, applied in
     * nextIntervalMillis.
     */
    private static final int MODEL_SWAP_MIN_INTERVAL_SECONDS = 45;
    /**
     * True from the moment tick or captureOnDemand claims a capture until captureAndDescribe or an
     * error path releases it.
     */
    private static final AtomicBoolean CAPTURE_RUNNING = new AtomicBoolean();

    private static class_304 visionCaptureKey;
    /**
     * Set once and never reset, so the model-swap hint appears at most once while the class is
     * loaded.
     */
    private static volatile boolean modelSwapHintShown;
    /**
     * Earliest time for the next automatic capture; it is written from the client thread and from
     * the vision thread in backoffAfterEmptyResponse, hence volatile.
     */
    private static volatile long nextCaptureMillis;
    /**
     * Gates every showStatus message, not only failures.
     */
    private static volatile long nextFailureMessageMillis;
    private static volatile long nextEmptyResponseLogMillis;
    /**
     * Reused across captures until the config object changes; only the vision thread reads or
     * writes it.
     */
    private static OllamaClient cachedClient;
    private static CoreCompaionConfig cachedClientConfig;

    private CoreCompaionVisionClient() {
    }

    public static void register() {
        // Registered with GLFW_KEY_UNKNOWN, so the look key stays unbound until the player assigns
        // it.
        visionCaptureKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.core_compaion.vision_capture",
                class_3675.class_307.field_1668,
                GLFW.GLFW_KEY_UNKNOWN,
                "category.core_compaion"
        ));
        ClientTickEvents.END_CLIENT_TICK.register(CoreCompaionVisionClient::tick);
    }

    private static void tick(class_310 client) {
        CoreCompaionConfig config = CoreCompaionMod.config();

        boolean onDemandRequested = false;
        // Drains every queued press, so several presses within one tick trigger a single capture.
        while (visionCaptureKey != null && visionCaptureKey.method_1436()) {
            onDemandRequested = true;
        }
        if (onDemandRequested) {
            // The on-demand capture runs before the auto checks, so the look key works even when
            // visionEnabled is false.
            captureOnDemand(client, config);
        }

        if (config == null
                || !config.visionEnabled()
                || client.field_1724 == null
                || client.field_1687 == null
                || client.field_1755 != null
                || !ClientPlayNetworking.canSend(VisionContextPayload.ID)) {
            return;
        }

        long now = System.currentTimeMillis();
        // compareAndSet claims the in-flight slot; if a capture is already running, the tick is
        // skipped without moving the deadline.
        if (now < nextCaptureMillis || !CAPTURE_RUNNING.compareAndSet(false, true)) {
            return;
        }

        if (config.visionModelValue().isBlank()) {
            CAPTURE_RUNNING.set(false);
            // Waits at least 30 s before checking again. For example, an update interval of 5
            // gives now + 30 000 ms.
            nextCaptureMillis = now + Math.max(config.visionUpdateSecondsValue(), 30) * 1000L;
            showStatus(client, "CoreCompanion vision is on, but no vision model is configured.");
            return;
        }

        if (visionWouldThrashChatModel(config) && !modelSwapHintShown) {
            modelSwapHintShown = true;
            showStatus(client, "Vision and chat use different models on one Ollama host; " +
                    "slowing auto-vision to reduce model reloads. Tip: bind the Look key for on-demand captures, " +
                    "or run vision on a separate Ollama instance.");
        }
        // The deadline is set before the capture starts, so the interval counts from the capture's
        // start, not from the model's answer.
        nextCaptureMillis = nextIntervalMillis(config);

        try {
            // From here receiveScreenshot takes over the claimed slot and must release it on
            // failure.
            class_318.method_1663(client.method_1522(), nativeImage -> receiveScreenshot(client, config, nativeImage));
        } catch (Throwable throwable) {
            // Nothing was handed on, so the slot is released here.
            CAPTURE_RUNNING.set(false);
            CoreCompaionMod.LOGGER.warn("CoreCompanion vision screenshot failed.", throwable);
            showFailure(client, throwable);
        }
    }

    private static void receiveScreenshot(class_310 client, CoreCompaionConfig config, class_1011 nativeImage) {
        BufferedImage screenshot;
        // The try-with-resources closes the native image once its pixels are copied, and also when
        // copying throws.
        try (class_1011 image = nativeImage) {
            screenshot = toBufferedImage(nativeImage);
        } catch (Throwable throwable) {
            CAPTURE_RUNNING.set(false);
            CoreCompaionMod.LOGGER.warn("CoreCompanion vision framebuffer capture failed.", throwable);
            // The failure is reported through client.execute so that showStatus runs on the client
            // thread.
            client.execute(() -> showFailure(client, throwable));
            return;
        }

        // Only the copied BufferedImage crosses to the vision thread, because the native image is
        // already closed.
        VISION_EXECUTOR.execute(() -> captureAndDescribe(client, config, screenshot));
    }

    private static void captureAndDescribe(class_310 client, CoreCompaionConfig config, BufferedImage screenshot) {
        try {
            String imageBase64 = captureJpegBase64(screenshot);
            String summary = cleanSummary(visionClient(config).describeImage(imageBase64));
            if (summary.isBlank()) {
                // An empty answer keeps the previously sent context and only pushes the next
                // automatic capture back.
                backoffAfterEmptyResponse(config);
                return;
            }
            // Sending happens on the client thread and rechecks field_1724 and canSend, since
            // either may have changed during the model call.
            client.execute(() -> {
                if (client.field_1724 != null && ClientPlayNetworking.canSend(VisionContextPayload.ID)) {
                    ClientPlayNetworking.send(new VisionContextPayload(summary));
                }
            });
        } catch (Throwable throwable) {
            CoreCompaionMod.LOGGER.warn("CoreCompanion vision failed.", throwable);
            client.execute(() -> showFailure(client, throwable));
        } finally {
            // Released in finally, so every outcome frees the slot, including the early return on
            // a blank summary.
            CAPTURE_RUNNING.set(false);
        }
    }

    private static void captureOnDemand(class_310 client, CoreCompaionConfig config) {
        if (config == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        if (config.visionModelValue().isBlank()) {
            showStatus(client, "Set a vision model in the CoreCompanion config to use the look key.");
            return;
        }
        // canSend is checked before claiming the slot, so a world without the channel never holds
        // a claim.
        if (!ClientPlayNetworking.canSend(VisionContextPayload.ID) || !CAPTURE_RUNNING.compareAndSet(false, true)) {
            return;
        }

        // Pushes the automatic deadline back so an auto capture does not follow right after this
        // one.
        nextCaptureMillis = nextIntervalMillis(config);
        // This status uses up the shared 30 s window, so a failure within it is logged but not
        // shown.
        showStatus(client, "Taking a look...");
        try {
            class_318.method_1663(client.method_1522(), nativeImage -> receiveScreenshot(client, config, nativeImage));
        } catch (Throwable throwable) {
            CAPTURE_RUNNING.set(false);
            CoreCompaionMod.LOGGER.warn("CoreCompanion on-demand vision screenshot failed.", throwable);
            showFailure(client, throwable);
        }
    }

    // Different chat and vision models on the same host force Ollama to swap models on each capture.
    private static boolean visionWouldThrashChatModel(CoreCompaionConfig config) {
        String chatModel = config.model();
        String visionModel = config.visionModelValue();
        // Names are compared trimmed and case-insensitively, so "llava" and " LLaVA " count as one
        // model. A blank name on either side never counts as a conflict.
        return chatModel != null && !chatModel.isBlank()
                && visionModel != null && !visionModel.isBlank()
                && !chatModel.trim().equalsIgnoreCase(visionModel.trim());
    }

    private static long nextIntervalMillis(CoreCompaionConfig config) {
        int seconds = config.visionUpdateSecondsValue();
        if (visionWouldThrashChatModel(config)) {
            seconds = Math.max(seconds, MODEL_SWAP_MIN_INTERVAL_SECONDS);
        }
        // Example: visionUpdateSeconds 10 with differing models becomes 45, giving now + 45 000
        // ms. A setting of 0 or below is raised to 1 second.
        return System.currentTimeMillis() + Math.max(1, seconds) * 1000L;
    }

    private static OllamaClient visionClient(CoreCompaionConfig config) {
        // The comparison is by identity, so a reloaded config object builds a new client even if
        // its values are equal.
        if (cachedClient == null || cachedClientConfig != config) {
            cachedClient = new OllamaClient(config);
            cachedClientConfig = config;
        }
        return cachedClient;
    }

    private static BufferedImage toBufferedImage(class_1011 nativeImage) {
        int width = nativeImage.method_4307();
        int height = nativeImage.method_4323();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // OR-ing 0xFF000000 sets the alpha byte to full, and TYPE_INT_RGB stores no alpha,
                // so the JPEG writer gets an opaque image.
                image.setRGB(x, y, nativeImage.method_61940(x, y) | 0xFF000000);
            }
        }
        return image;
    }

    private static String captureJpegBase64(BufferedImage screenshot) throws Exception {
        BufferedImage scaled = scale(screenshot);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpg", output);
        return Base64.getEncoder().encodeToString(output.toByteArray());
    }

    private static BufferedImage scale(BufferedImage source) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();
        int largest = Math.max(sourceWidth, sourceHeight);
        // An image already within 640 on its longest side is returned as is, not copied.
        if (largest <= MAX_IMAGE_SIZE) {
            return source;
        }

        // Example: 1920x1080 gives a scale of 640/1920 = 1/3 and a 640x360 result. Math.max keeps
        // a very thin image at least 1 pixel wide or high.
        double scale = MAX_IMAGE_SIZE / (double) largest;
        int width = Math.max(1, (int)Math.round(sourceWidth * scale));
        int height = Math.max(1, (int)Math.round(sourceHeight * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        try {
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(source, 0, 0, width, height, null);
        } finally {
            // Disposed in finally so graphics resources are freed even if drawing throws.
            graphics.dispose();
        }
        return scaled;
    }

    private static String cleanSummary(String summary) {
        if (summary == null || summary.isBlank()) {
            return "";
        }
        String cleaned = summary.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        // Line breaks and whitespace runs become single spaces. The text is then cut to 900
        // characters and trimmed again, so a cut that lands on a space drops it.
        return cleaned.length() > 900 ? cleaned.substring(0, 900).trim() : cleaned;
    }

    private static void backoffAfterEmptyResponse(CoreCompaionConfig config) {
        long now = System.currentTimeMillis();
        // Waits at least 10 s. Math.max below keeps any later deadline already set.
        long retryDelayMillis = Math.max(config.visionUpdateSecondsValue(), 10) * 1000L;
        nextCaptureMillis = Math.max(nextCaptureMillis, now + retryDelayMillis);
        // The warning is logged at most once per 60 s, however often empty answers arrive.
        if (now >= nextEmptyResponseLogMillis) {
            nextEmptyResponseLogMillis = now + 60000L;
            CoreCompaionMod.LOGGER.warn("CoreCompanion vision returned an empty Ollama response; keeping the last visual context.");
        }
    }

    private static void showFailure(class_310 client, Throwable throwable) {
        showStatus(client, "CoreCompanion vision failed: " + readableFailure(throwable));
    }

    private static void showStatus(class_310 client, String message) {
        long now = System.currentTimeMillis();
        // Any message shown opens a 30 s window in which every other message is dropped, failures
        // included.
        if (client.field_1724 != null && now >= nextFailureMessageMillis) {
            nextFailureMessageMillis = now + 30000L;
            client.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    private static String readableFailure(Throwable throwable) {
        Throwable root = throwable;
        // Walks to the innermost cause and reports its message, or its simple class name when the
        // message is null or blank.
        while (root.getCause() != null) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return message == null || message.isBlank() ? root.getClass().getSimpleName() : message;
    }
}
