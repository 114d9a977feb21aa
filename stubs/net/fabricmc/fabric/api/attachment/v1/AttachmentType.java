// Stand-in for Fabric API's AttachmentType: an id, an optional default-value initializer and an optional
// persistence codec. The values themselves live on the target (entity stand-in).
package net.fabricmc.fabric.api.attachment.v1;

import com.mojang.serialization.Codec;
import net.minecraft.class_2960;

import java.util.function.Supplier;

public final class AttachmentType<A> {
    private final class_2960 identifier;
    private final Supplier<A> initializer;
    private final Codec<A> persistenceCodec;

    AttachmentType(class_2960 identifier, Supplier<A> initializer, Codec<A> persistenceCodec) {
        this.identifier = identifier;
        this.initializer = initializer;
        this.persistenceCodec = persistenceCodec;
    }

    public class_2960 identifier() { return identifier; }
    /** Null when the type has no default value. */
    public Supplier<A> initializer() { return initializer; }
    /** Null when the type is not saved. */
    public Codec<A> persistenceCodec() { return persistenceCodec; }
    public boolean isPersistent() { return persistenceCodec != null; }

    @Override
    public String toString() { return "AttachmentType{" + identifier + "}"; }
}
