// Stand-in for GeckoLib's GeoModel: resource locations plus per-frame hooks for state data and custom animation.
package software.bernie.geckolib.model;

import net.minecraft.class_2960;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.processing.AnimationState;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.renderer.base.GeoRenderState;

public abstract class GeoModel<T extends GeoAnimatable> {
    private AnimationProcessor processor;

    public abstract class_2960 getModelResource(GeoRenderState renderState);

    public abstract class_2960 getTextureResource(GeoRenderState renderState);

    public abstract class_2960 getAnimationResource(T animatable);

    /** Called by the renderer after the built-in data is filled, before animation. */
    public void addAdditionalStateData(T animatable, GeoRenderState renderState) {
    }

    /** Called by the renderer after the controllers ran. */
    public void setCustomAnimations(AnimationState<T> animationState) {
    }

    public AnimationProcessor getAnimationProcessor() {
        if (processor == null) {
            class_2960 model = getModelResource(null);
            processor = new AnimationProcessor("assets/" + model.method_12836() + "/" + model.method_12832());
        }
        return processor;
    }
}
