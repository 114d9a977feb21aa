// Stand-in for GeckoLib's GeoBone: a named bone's rotation (radians), position offset, scale and visibility.
package software.bernie.geckolib.cache.object;

/**
 * Holds no parent, children, pivot or cubes, unlike GeckoLib's GeoBone, so a bone's changes here
 * never pass down a bone tree.
 */
public class GeoBone {
    private final String name;
    private final float initialRotX, initialRotY, initialRotZ;
    private float rotX, rotY, rotZ;
    private float posX, posY, posZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden;

    public GeoBone(String name, float initialRotX, float initialRotY, float initialRotZ) {
        this.name = name;
        this.initialRotX = initialRotX;
        this.initialRotY = initialRotY;
        this.initialRotZ = initialRotZ;
        reset();
    }

    /** Back to the model's rest pose: initial rotation, no offset, unit scale, visible. */
    public void reset() {
        updateRotation(initialRotX, initialRotY, initialRotZ);
        updatePosition(0, 0, 0);
        updateScale(1, 1, 1);
        hidden = false;
    }

    public String getName() { return name; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public boolean isHidden() { return hidden; }

    public void setRotX(float value) { rotX = value; }
    public void setRotY(float value) { rotY = value; }
    public void setRotZ(float value) { rotZ = value; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public void updateRotation(float x, float y, float z) { rotX = x; rotY = y; rotZ = z; }
    public void updatePosition(float x, float y, float z) { posX = x; posY = y; posZ = z; }
    public void updateScale(float x, float y, float z) { scaleX = x; scaleY = y; scaleZ = z; }

    @Override
    public String toString() {
        return name + (hidden ? " (hidden)" : "") + " rot=" + rotX + "," + rotY + "," + rotZ + " pos=" + posX + "," + posY + "," + posZ;
    }
}
