/*
 * Carries a companion name and a list of template summary strings, tagged with the one identifier
 * that method_56479 returns for every instance.
 */
package com.rentaren.corecompaion.network;

import java.util.List;

import net.minecraft.class_2960;
import net.minecraft.class_8710;

/** Server to client: the structure template browser. */
public record StructureBrowserPayload(String companionName, List<String> templateSummaries) implements class_8710 {
    /**
     * One shared static instance, so every payload of this type reports the same namespace and
     * path.
     */
    public static final class_8710.class_9154<StructureBrowserPayload> ID = new class_8710.class_9154<>(class_2960.method_60655("core_compaion", "structure_browser"));

    @Override
    public class_8710.class_9154<StructureBrowserPayload> method_56479() {
        return ID;
    }
}
