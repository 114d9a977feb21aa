// Stand-in for net.minecraft.client.network.ClientPlayerEntity: keeps the messages shown to the player for the host.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_746 extends class_742 {
    private final List<String> messages = new ArrayList<>();

    public class_746(class_638 world, String name) { super(world, name); }

    @Override public void method_7353(class_2561 message, boolean overlay) {
        synchronized (messages) { messages.add((overlay ? "[overlay] " : "") + message.getString()); }
    }
    /** Host helper: takes the messages shown since the last call. */
    public List<String> drainMessages() {
        synchronized (messages) { List<String> out = new ArrayList<>(messages); messages.clear(); return out; }
    }
}
