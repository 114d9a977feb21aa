// Stand-in for GeckoLib's DefaultedEntityGeoModel: resources follow the asset path:
// <ns>:geckolib/models/entity/<path>.geo.json, <ns>:geckolib/animations/entity/<path>.animation.json,
// <ns>:textures/entity/<path>.png. With turnsHead, the "head" bone follows the entity's pitch and head yaw.
package software.bernie.geckolib.model;

import net.minecraft.class_2960;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.processing.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.renderer.base.GeoRenderState;

public class DefaultedEntityGeoModel<T extends GeoAnimatable> extends GeoModel<T> {
    private final class_2960 modelPath;
    private final class_2960 animationPath;
    private final class_2960 texturePath;
    private final boolean turnsHead;

    public DefaultedEntityGeoModel(class_2960 assetSubpath) {
        this(assetSubpath, false);
    }

    public DefaultedEntityGeoModel(class_2960 assetSubpath, boolean turnsHead) {
        String ns = assetSubpath.method_12836();
        String path = assetSubpath.method_12832();
        this.modelPath = class_2960.method_60655(ns, "geckolib/models/entity/" + path + ".geo.json");
        this.animationPath = class_2960.method_60655(ns, "geckolib/animations/entity/" + path + ".animation.json");
        this.texturePath = class_2960.method_60655(ns, "textures/entity/" + path + ".png");
        this.turnsHead = turnsHead;
    }

    @Override
    public class_2960 getModelResource(GeoRenderState renderState) { return modelPath; }

    @Override
    public class_2960 getTextureResource(GeoRenderState renderState) { return texturePath; }

    @Override
    public class_2960 getAnimationResource(T animatable) { return animationPath; }

    @Override
    public void setCustomAnimations(AnimationState<T> animationState) {
        if (!turnsHead) return;
        GeoBone head = getAnimationProcessor().getBone("head");
        if (head == null) return;
        float pitch = animationState.getDataOrDefault(DataTickets.ENTITY_PITCH, 0.0F);
        float yaw = animationState.getDataOrDefault(DataTickets.ENTITY_YAW, 0.0F);
        head.setRotX(head.getRotX() - (float) Math.toRadians(pitch));
        head.setRotY(head.getRotY() - (float) Math.toRadians(yaw));
    }
}
