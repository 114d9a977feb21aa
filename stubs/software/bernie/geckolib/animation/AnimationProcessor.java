// Stand-in for GeckoLib's AnimationProcessor: the model's bones by name. Bone names (and rest rotations, in
// degrees in the file) come from the .geo.json on the classpath; without that file, bones are made on demand.
package software.bernie.geckolib.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import software.bernie.geckolib.cache.object.GeoBone;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnimationProcessor {
    private final Map<String, GeoBone> bones = new LinkedHashMap<>();
    private final boolean fromModelFile;

    /** @param modelLocation classpath location of the .geo.json, e.g. assets/ns/geckolib/models/entity/x.geo.json */
    public AnimationProcessor(String modelLocation) {
        boolean loaded = false;
        try (InputStream in = AnimationProcessor.class.getClassLoader().getResourceAsStream(modelLocation)) {
            if (in != null) {
                JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (JsonElement geometry : root.getAsJsonArray("minecraft:geometry")) {
                    JsonArray boneArray = geometry.getAsJsonObject().getAsJsonArray("bones");
                    if (boneArray == null) continue;
                    for (JsonElement element : boneArray) {
                        JsonObject bone = element.getAsJsonObject();
                        JsonArray rotation = bone.getAsJsonArray("rotation");
                        String name = bone.get("name").getAsString();
                        bones.put(name, new GeoBone(name, radians(rotation, 0), radians(rotation, 1), radians(rotation, 2)));
                    }
                }
                loaded = true;
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("Could not read GeckoLib model " + modelLocation, e);
        }
        this.fromModelFile = loaded;
    }

    private static float radians(JsonArray rotation, int index) {
        return rotation == null ? 0.0F : (float) Math.toRadians(rotation.get(index).getAsDouble());
    }

    /** The bone, or null when the model file has no such bone. */
    public GeoBone getBone(String boneName) {
        return fromModelFile ? bones.get(boneName) : bones.computeIfAbsent(boneName, name -> new GeoBone(name, 0, 0, 0));
    }

    public Collection<GeoBone> getRegisteredBones() {
        return bones.values();
    }

    /** Puts every bone back in its rest pose; the renderer does this before each frame's animation. */
    public void resetBones() {
        for (GeoBone bone : bones.values()) bone.reset();
    }
}
