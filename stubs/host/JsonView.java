// Console host: the ReadView/WriteView stand-ins, backed by a Gson JSON object (used to save entities).
package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import net.minecraft.class_11368;
import net.minecraft.class_11372;

/**
 * Keeps saved entity data in one Gson object. Writes add properties, and child views share the
 * nested objects. A missing, non-primitive or unparsable value reads as empty or as the fallback
 * rather than throwing.
 */
public final class JsonView implements class_11368, class_11372 {
    private final JsonObject json;

    public JsonView(JsonObject json) { this.json = json; }
    public JsonObject json() { return json; }

    @Override public class_11372 method_71461(String key) {
        if (!json.has(key) || !json.get(key).isJsonObject()) json.add(key, new JsonObject());
        return new JsonView(json.getAsJsonObject(key));
    }
    @Override public void method_71465(String key, int value) { json.addProperty(key, value); }
    @Override public void method_71469(String key, String value) { json.addProperty(key, value); }
    @Override public void method_71472(String key, boolean value) { json.addProperty(key, value); }
    @Override public void putFloat(String key, float value) { json.addProperty(key, value); }
    @Override public void putDouble(String key, double value) { json.addProperty(key, value); }
    @Override public void putLong(String key, long value) { json.addProperty(key, value); }

    @Override public boolean method_71433(String key, boolean fallback) { return read(key, JsonElement::getAsBoolean).orElse(fallback); }
    @Override public class_11368 method_71434(String key) {
        return new JsonView(json.has(key) && json.get(key).isJsonObject() ? json.getAsJsonObject(key) : new JsonObject());
    }
    @Override public Optional<Integer> method_71439(String key) { return read(key, JsonElement::getAsInt); }
    @Override public Optional<String> method_71441(String key) { return read(key, JsonElement::getAsString); }
    @Override public Optional<Float> getOptionalFloat(String key) { return read(key, JsonElement::getAsFloat); }
    @Override public Optional<Double> getOptionalDouble(String key) { return read(key, JsonElement::getAsDouble); }
    @Override public Optional<Long> getOptionalLong(String key) { return read(key, JsonElement::getAsLong); }
    @Override public Set<String> keys() { return json.keySet(); }

    private <T> Optional<T> read(String key, Function<JsonElement, T> getter) {
        JsonElement e = json.get(key);
        if (e == null || !e.isJsonPrimitive()) return Optional.empty();
        try { return Optional.of(getter.apply(e)); } catch (RuntimeException bad) { return Optional.empty(); }
    }
}
