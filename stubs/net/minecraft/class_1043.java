// Stand-in for net.minecraft.client.texture.NativeImageBackedTexture.
package net.minecraft;

import java.util.function.Supplier;

public class class_1043 extends class_1044 {
    private final Supplier<String> name;
    private class_1011 image;

    /**
     * Nothing is uploaded to the GPU here, unlike the real texture.
     */
    public class_1043(Supplier<String> name, class_1011 image) { this.name = name; this.image = image; }

    public class_1011 method_4525() { return image; }
    @Override public void close() {
        if (image != null) image.close();
        image = null;
    }
    @Override public String toString() { return name.get(); }
}
