// Stand-in for Fabric API's ServerPlayConnectionEvents (player joined / left; fired by the host).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3244;
import net.minecraft.server.MinecraftServer;

/**
 * Only JOIN and DISCONNECT exist in this stub; Fabric API also has an INIT event.
 */
public final class ServerPlayConnectionEvents {
    public static final Event<Join> JOIN = Event.create(listeners -> (handler, sender, server) -> {
        for (Join listener : listeners) listener.onPlayReady(handler, sender, server);
    });
    public static final Event<Disconnect> DISCONNECT = Event.create(listeners -> (handler, server) -> {
        for (Disconnect listener : listeners) listener.onPlayDisconnect(handler, server);
    });

    private ServerPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onPlayReady(class_3244 handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_3244 handler, MinecraftServer server);
    }
}
