// Stand-in for GeckoLib's AnimatableManager: the animatable's registered controllers, by name.
package software.bernie.geckolib.animatable.manager;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animatable.processing.AnimationController;
import software.bernie.geckolib.animatable.processing.AnimationState;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnimatableManager<T extends GeoAnimatable> {
    private final Map<String, AnimationController<T>> controllers = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public AnimatableManager(GeoAnimatable animatable) {
        ControllerRegistrar registrar = new ControllerRegistrar();
        animatable.registerControllers(registrar);
        for (AnimationController<?> controller : registrar.controllers.values()) {
            controllers.put(controller.getName(), (AnimationController<T>) controller);
        }
    }

    public Map<String, AnimationController<T>> getAnimationControllers() {
        return Collections.unmodifiableMap(controllers);
    }

    /** Runs every controller's state handler for this frame, in registration order. */
    public void processControllers(AnimationState<T> state) {
        for (AnimationController<T> controller : controllers.values()) controller.process(state);
    }

    public static final class ControllerRegistrar {
        private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

        /**
         * Takes one controller per call, where GeckoLib's registrar takes several at once.
         */
        public ControllerRegistrar add(AnimationController<?> controller) {
            if (controllers.putIfAbsent(controller.getName(), controller) != null) {
                throw new IllegalArgumentException("Duplicate animation controller name: " + controller.getName());
            }
            return this;
        }
    }
}
