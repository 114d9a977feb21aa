// Stand-in for GeckoLib's AnimationTest: what a controller's state handler sees and sets for one frame.
package software.bernie.geckolib.animatable.processing;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.constant.dataticket.DataTicket;

public class AnimationTest<T extends GeoAnimatable> {
    private final AnimationState<T> state;
    private final AnimationController<T> controller;

    public AnimationTest(AnimationState<T> state, AnimationController<T> controller) {
        this.state = state;
        this.controller = controller;
    }

    public T getAnimatable() { return state.getAnimatable(); }
    public AnimationController<T> controller() { return controller; }
    public <D> D getData(DataTicket<D> ticket) { return state.getData(ticket); }
    public <D> D getDataOrDefault(DataTicket<D> ticket, D defaultValue) { return state.getDataOrDefault(ticket, defaultValue); }

    public void setAnimation(RawAnimation animation) {
        controller.setAnimation(animation);
    }

    public void setControllerSpeed(float speed) {
        controller.setControllerSpeed(speed);
    }
}
