// Stand-in for GeckoLib's AnimationController: a named controller whose state handler picks the animation
// (and its speed) each frame. process(...) is the per-frame entry point the renderer calls.
package software.bernie.geckolib.animatable.processing;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.EasingType;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;

public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> stateHandler;
    private EasingType overrideEasingType;
    private RawAnimation currentAnimation;
    private float controllerSpeed = 1.0F;
    private PlayState lastPlayState = PlayState.STOP;
    private int animationChanges;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    public AnimationController<T> setOverrideEasingType(EasingType easingType) {
        this.overrideEasingType = easingType;
        return this;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation != currentAnimation) animationChanges++;
        currentAnimation = animation;
    }

    public void setControllerSpeed(float speed) {
        controllerSpeed = speed;
    }

    /** Runs the state handler once; STOP clears the current animation. */
    public PlayState process(AnimationState<T> state) {
        lastPlayState = stateHandler.handle(new AnimationTest<>(state, this));
        if (lastPlayState == PlayState.STOP) currentAnimation = null;
        return lastPlayState;
    }

    public String getName() { return name; }
    public int getTransitionTicks() { return transitionTicks; }
    public EasingType getOverrideEasingType() { return overrideEasingType; }
    public RawAnimation getCurrentRawAnimation() { return currentAnimation; }
    public float getControllerSpeed() { return controllerSpeed; }
    public PlayState getLastPlayState() { return lastPlayState; }
    /** How many times the handler switched to a different animation. */
    public int getAnimationChanges() { return animationChanges; }

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }
}
