// Stand-in for net.minecraft.server.network.ServerPlayerEntity: the one console player; messages go to a listener.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.minecraft.server.MinecraftServer;

public class class_3222 extends class_1657 {
    private final MinecraftServer server;
    public class_3244 field_13987;
    private boolean disconnected;
    private final List<String> messages = new ArrayList<>();
    private BiConsumer<class_2561, Boolean> messageListener = (m, o) -> {};

    public class_3222(MinecraftServer server, class_3218 world, String name) {
        super(world, name);
        this.server = server;
        this.field_13987 = new class_3244(server, this);
    }

    @Override public MinecraftServer method_5682() { return server; }
    public class_3218 method_51469() { return (class_3218) method_37908(); }
    public boolean method_14239() { return disconnected; }
    public void setDisconnected(boolean disconnected) { this.disconnected = disconnected; }

    /** Records the message ("[action bar] " marks overlay messages) and hands it to the listener. */
    @Override
    public void method_7353(class_2561 message, boolean overlay) {
        messages.add((overlay ? "[action bar] " : "") + message.getString());
        messageListener.accept(message, overlay);
    }
    public List<String> messages() { return messages; }
    public void setMessageListener(BiConsumer<class_2561, Boolean> listener) { messageListener = listener; }

    /** Dead players come back at the overworld's spawn with full health; a respawn in another world is a world change. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (method_29504()) {
            class_3218 origin = method_51469(), overworld = server.method_30002();
            class_2338 spawn = overworld.spawnPos();
            revive();
            method_48105(overworld, spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5, java.util.Set.of(), 0, 0, false);
            if (overworld != origin) ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.invoker().afterChangeWorld(this, origin, overworld);
        }
    }
}
