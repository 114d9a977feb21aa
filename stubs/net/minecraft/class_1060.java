// Stand-in for net.minecraft.client.texture.TextureManager: id -> texture.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    private final Map<class_2960, class_1044> textures = new HashMap<>();

    public synchronized void method_4616(class_2960 id, class_1044 texture) {
        class_1044 old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }
    public synchronized void method_4615(class_2960 id) {
        class_1044 old = textures.remove(id);
        if (old != null) old.close();
    }
    /**
     * An unknown id gives null here; the real manager loads it from resources instead.
     */
    public synchronized class_1044 method_4619(class_2960 id) { return textures.get(id); }
}
