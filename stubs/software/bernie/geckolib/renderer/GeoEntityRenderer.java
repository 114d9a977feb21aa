// Stand-in for GeckoLib's GeoEntityRenderer, reduced to the animation pass (no drawing). The host calls
// render(entity, partialTick) once per frame: it fills a GeoRenderState, lets the model add its data, runs
// the entity's controllers, then the model's custom animations, and returns the state.
package software.bernie.geckolib.renderer;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.manager.AnimatableManager;
import software.bernie.geckolib.animatable.processing.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.base.GeoRenderState;

public class GeoEntityRenderer<T extends class_1297 & GeoAnimatable> {
    protected final GeoModel<T> model;

    public GeoEntityRenderer(GeoModel<T> model) {
        this.model = model;
    }

    public GeoModel<T> getGeoModel() {
        return model;
    }

    public GeoRenderState render(T entity, float partialTick) {
        GeoRenderState state = GeoRenderState.create();
        float bodyYaw = entity instanceof class_1309 living ? living.field_6220 : entity.method_5791();
        state.addGeckolibData(DataTickets.PARTIAL_TICK, partialTick);
        state.addGeckolibData(DataTickets.ENTITY_PITCH, entity.method_36455());
        state.addGeckolibData(DataTickets.ENTITY_BODY_YAW, bodyYaw);
        state.addGeckolibData(DataTickets.ENTITY_YAW, wrapDegrees(entity.method_5791() - bodyYaw));
        model.addAdditionalStateData(entity, state);

        AnimationState<T> animationState = new AnimationState<>(entity, state);
        AnimatableManager<T> manager = entity.getAnimatableInstanceCache().getManagerForId(entity.method_5628());
        model.getAnimationProcessor().resetBones();
        manager.processControllers(animationState);
        model.setCustomAnimations(animationState);
        return state;
    }

    private static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
