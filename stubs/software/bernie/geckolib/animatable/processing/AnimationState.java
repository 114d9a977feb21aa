// Stand-in for GeckoLib's processing.AnimationState: the animatable plus this frame's render-state data.
package software.bernie.geckolib.animatable.processing;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.constant.dataticket.DataTicket;
import software.bernie.geckolib.renderer.base.GeoRenderState;

public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final GeoRenderState renderState;

    public AnimationState(T animatable, GeoRenderState renderState) {
        this.animatable = animatable;
        this.renderState = renderState;
    }

    public T getAnimatable() { return animatable; }
    public GeoRenderState renderState() { return renderState; }
    public float getPartialTick() { return renderState.getOrDefaultGeckolibData(DataTickets.PARTIAL_TICK, 0.0F); }

    public <D> D getData(DataTicket<D> ticket) {
        return renderState.getGeckolibData(ticket);
    }

    public <D> D getDataOrDefault(DataTicket<D> ticket, D defaultValue) {
        return renderState.getOrDefaultGeckolibData(ticket, defaultValue);
    }
}
