// Stand-in for net.minecraft.storage.WriteView: where an entity writes its saved data (the host backs it with JSON).
package net.minecraft;

public interface class_11372 {
    class_11372 method_71461(String key);
    void method_71465(String key, int value);
    void method_71469(String key, String value);
    void method_71472(String key, boolean value);
    void putFloat(String key, float value);
    void putDouble(String key, double value);
    void putLong(String key, long value);
}
