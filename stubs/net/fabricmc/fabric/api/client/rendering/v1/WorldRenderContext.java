// Stand-in for Fabric API's WorldRenderContext; the host builds one per frame with of(...).
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;

public interface WorldRenderContext {
    class_4587 matrixStack();

    class_4597 consumers();

    class_4184 camera();

    static WorldRenderContext of(class_4587 matrixStack, class_4597 consumers, class_4184 camera) {
        record Simple(class_4587 matrixStack, class_4597 consumers, class_4184 camera) implements WorldRenderContext {
        }
        return new Simple(matrixStack, consumers, camera);
    }
}
