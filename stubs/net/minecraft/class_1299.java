// Stand-in for net.minecraft.entity.EntityType: a factory plus size and id; built with class_1300 (Builder).
package net.minecraft;

public final class class_1299<T extends class_1297> {
    public static final class_1299<class_1542> field_6052 = vanilla("item", class_1542::new, 0.25F, 0.25F);
    public static final class_1299<class_3222> field_6097 = vanilla("player", null, 0.6F, 1.8F);
    public static final class_1299<class_1472> field_6115 = vanilla("sheep", class_1472::new, 0.9F, 1.3F);

    private final class_4049<T> factory;
    private final class_1311 spawnGroup;
    private final float width, height;
    private final class_2960 keyId;

    private class_1299(class_4049<T> factory, class_1311 spawnGroup, float width, float height, class_2960 keyId) {
        this.factory = factory;
        this.spawnGroup = spawnGroup;
        this.width = width;
        this.height = height;
        this.keyId = keyId;
    }

    private static <T extends class_1297> class_1299<T> vanilla(String id, class_4049<T> factory, float w, float h) {
        // Every type built here gets the same spawn group, while Minecraft gives sheep a different
        // one from items and players.
        class_1299<T> type = new class_1299<>(factory, class_1311.field_17715, w, h, class_2960.method_60656(id));
        class_2378.method_10230(class_7923.field_41177, class_2960.method_60656(id), type);
        return type;
    }

    /** Builds a new entity of this type in the world (not yet spawned). */
    public T method_5883(class_1937 world) { return factory == null ? null : factory.method_18384(this, world); }
    public class_1311 method_5891() { return spawnGroup; }
    public float width() { return width; }
    public float height() { return height; }

    /** The registry id when registered, else the builder key. */
    public class_2960 id() {
        class_2960 id = class_7923.field_41177.method_10221(this);
        return class_7923.field_41177.method_10223(id) == this ? id : keyId;
    }

    /** A readable name from the id path: "wandering_trader" -> "Wandering Trader". */
    public String displayName() {
        // Built in English from the id path; Minecraft uses a translation key instead.
        String path = id().method_12832();
        StringBuilder out = new StringBuilder();
        for (String part : path.split("_")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
        }
        return out.toString();
    }

    @Override public String toString() { return "EntityType[" + id() + "]"; }

    @FunctionalInterface
    public interface class_4049<T extends class_1297> {
        T method_18384(class_1299<T> type, class_1937 world);
    }

    public static final class class_1300<T extends class_1297> {
        private final class_4049<T> factory;
        private final class_1311 spawnGroup;
        private float width = 0.6F, height = 1.8F;

        private class_1300(class_4049<T> factory, class_1311 spawnGroup) { this.factory = factory; this.spawnGroup = spawnGroup; }

        public static <T extends class_1297> class_1300<T> method_5903(class_4049<T> factory, class_1311 spawnGroup) { return new class_1300<>(factory, spawnGroup); }
        public class_1300<T> method_17687(float width, float height) { this.width = width; this.height = height; return this; }
        /**
         * Tracking range and update interval are accepted but dropped, unlike Minecraft's builder,
         * which stores them.
         */
        public class_1300<T> method_27299(int range) { return this; }
        public class_1300<T> method_27300(int interval) { return this; }
        public class_1299<T> method_5905(class_5321<class_1299<?>> key) { return new class_1299<>(factory, spawnGroup, width, height, key.method_29177()); }
    }
}
