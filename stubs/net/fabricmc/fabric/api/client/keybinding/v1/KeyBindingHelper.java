// Stand-in for Fabric API's KeyBindingHelper: registered bindings are kept in a list the host reads.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class KeyBindingHelper {
    private static final List<class_304> KEY_BINDINGS = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        KEY_BINDINGS.add(keyBinding);
        return keyBinding;
    }

    /** Host hook: every binding registered so far, in registration order. */
    public static List<class_304> getKeyBindings() {
        return List.copyOf(KEY_BINDINGS);
    }
}
