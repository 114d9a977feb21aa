// Stand-in for Fabric API's AttachmentRegistry: creates attachment types; all are listed for the host.
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.class_2960;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class AttachmentRegistry {
    private static final Map<class_2960, AttachmentType<?>> TYPES = new ConcurrentHashMap<>();

    private AttachmentRegistry() {
    }

    public static <A> AttachmentType<A> create(class_2960 id) {
        return create(id, builder -> { });
    }

    public static <A> AttachmentType<A> create(class_2960 id, Consumer<Builder<A>> configurer) {
        Builder<A> builder = new Builder<>();
        configurer.accept(builder);
        AttachmentType<A> type = new AttachmentType<>(id, builder.initializer, builder.codec);
        if (TYPES.putIfAbsent(id, type) != null) throw new IllegalArgumentException("Attachment type already registered: " + id);
        return type;
    }

    /** Host hook: every attachment type created so far. */
    public static Collection<AttachmentType<?>> types() {
        return TYPES.values();
    }

    public static AttachmentType<?> get(class_2960 id) {
        return TYPES.get(id);
    }

    /**
     * Only initializer and persistent can be set in this stub. Fabric API's builder offers more
     * options, such as copyOnDeath, which cannot be set here.
     */
    public static final class Builder<A> {
        private Supplier<A> initializer;
        private Codec<A> codec;

        private Builder() {
        }

        public Builder<A> initializer(Supplier<A> initializer) {
            this.initializer = initializer;
            return this;
        }

        public Builder<A> persistent(Codec<A> codec) {
            this.codec = codec;
            return this;
        }
    }
}
