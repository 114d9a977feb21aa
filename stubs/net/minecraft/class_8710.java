// Stand-in for net.minecraft.network.packet.CustomPayload (+ Id): payload records implement this and return their ID.
package net.minecraft;

public interface class_8710 {
    class_9154<? extends class_8710> method_56479();

    static <T extends class_8710> class_9154<T> method_56483(String id) { return new class_9154<>(class_2960.method_60656(id)); }

    record class_9154<T extends class_8710>(class_2960 comp_2242) {
        public class_2960 id() { return comp_2242; }
    }
}
