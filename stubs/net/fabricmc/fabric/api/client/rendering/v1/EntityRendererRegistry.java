// Stand-in for Fabric API's EntityRendererRegistry, reduced to GeckoLib entity renderers (the host draws
// nothing): a factory per entity type, the renderer made on first use; render(...) is the host's per-frame call.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.base.GeoRenderState;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

public final class EntityRendererRegistry {
    private static final Map<class_1299<?>, Supplier<? extends GeoEntityRenderer<?>>> FACTORIES = new ConcurrentHashMap<>();
    private static final Map<class_1299<?>, GeoEntityRenderer<?>> RENDERERS = new ConcurrentHashMap<>();

    private EntityRendererRegistry() {
    }

    public static <E extends class_1297 & GeoAnimatable> void register(class_1299<? extends E> entityType,
            Supplier<? extends GeoEntityRenderer<E>> factory) {
        FACTORIES.put(entityType, factory);
        RENDERERS.remove(entityType);
    }

    public static GeoEntityRenderer<?> getRenderer(class_1299<?> entityType) {
        Supplier<? extends GeoEntityRenderer<?>> factory = FACTORIES.get(entityType);
        return factory == null ? null : RENDERERS.computeIfAbsent(entityType, type -> factory.get());
    }

    /** Host hook: runs one animation frame for the entity; null when its type has no renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static GeoRenderState render(class_1297 entity, float partialTick) {
        GeoEntityRenderer renderer = getRenderer(entity.method_5864());
        return renderer == null ? null : renderer.render(entity, partialTick);
    }
}
