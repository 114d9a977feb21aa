// Stand-in for net.minecraft.storage.ReadView: saved data read back (the host backs it with JSON).
package net.minecraft;

import java.util.Optional;
import java.util.Set;

public interface class_11368 {
    boolean method_71433(String key, boolean fallback);
    class_11368 method_71434(String key);
    Optional<Integer> method_71439(String key);
    Optional<String> method_71441(String key);
    Optional<Float> getOptionalFloat(String key);
    Optional<Double> getOptionalDouble(String key);
    Optional<Long> getOptionalLong(String key);
    Set<String> keys();
}
