// Stand-in for net.minecraft.client.texture.NativeImage, backed by a BufferedImage.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private BufferedImage image;

    /**
     * The useStb flag is ignored here; the real class uses it to choose how the pixel memory is
     * allocated and freed.
     */
    public class_1011(int width, int height, boolean useStb) { this(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)); }
    private class_1011(BufferedImage image) { this.image = image; }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage read = ImageIO.read(in);
        if (read == null) throw new IOException("Bad image: not a readable PNG");
        BufferedImage argb = new BufferedImage(read.getWidth(), read.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.getGraphics().drawImage(read, 0, 0, null);
        return new class_1011(argb);
    }

    public int method_4307() { return live().getWidth(); }
    public int method_4323() { return live().getHeight(); }
    public int method_61940(int x, int y) { return live().getRGB(x, y); }
    public void method_61941(int x, int y, int argb) { live().setRGB(x, y, argb); }
    private BufferedImage live() {
        if (image == null) throw new IllegalStateException("Image is not allocated.");
        return image;
    }
    @Override public void close() { image = null; }
}
