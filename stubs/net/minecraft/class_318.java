// Stand-in for net.minecraft.client.util.ScreenshotRecorder: the "screen" is the PNG named by the system
// property corecompaion.screenshot, else a plain generated picture (sky over grass) of the framebuffer's size.
package net.minecraft;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

public final class class_318 {
    private class_318() {}

    public static void method_1663(class_276 framebuffer, Consumer<class_1011> callback) {
        String path = System.getProperty("corecompaion.screenshot");
        if (path != null && new File(path).isFile()) {
            try (InputStream in = new FileInputStream(path)) {
                callback.accept(class_1011.method_4309(in));
                return;
            } catch (IOException e) {
                System.err.println("[screenshot] cannot read " + path + ": " + e.getMessage());
            }
        }
        int w = Math.max(1, framebuffer.field_1482), h = Math.max(1, framebuffer.field_1481);
        class_1011 image = new class_1011(w, h, false);
        for (int y = 0; y < h; y++) {
            int argb = y < h * 2 / 3 ? 0xFF78A7FF : 0xFF5B8C32;
            for (int x = 0; x < w; x++) image.method_61941(x, y, argb);
        }
        callback.accept(image);
    }
}
