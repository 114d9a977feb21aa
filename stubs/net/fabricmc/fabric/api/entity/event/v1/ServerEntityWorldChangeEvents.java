// Stand-in for Fabric API's ServerEntityWorldChangeEvents (fired by the host on a player's dimension change, and on a
// respawn in another world).
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class ServerEntityWorldChangeEvents {
    public static final Event<AfterPlayerChange> AFTER_PLAYER_CHANGE_WORLD = Event.create(listeners -> (player, origin, destination) -> {
        for (AfterPlayerChange listener : listeners) listener.afterChangeWorld(player, origin, destination);
    });

    private ServerEntityWorldChangeEvents() {
    }

    @FunctionalInterface
    public interface AfterPlayerChange {
        void afterChangeWorld(class_3222 player, class_3218 origin, class_3218 destination);
    }
}
