// Stand-in for Fabric API's PlayerLookup. In the one-process host the only connected player is the client's,
// and it counts as tracking every other entity.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.class_1297;
import net.minecraft.class_3222;

import java.util.Collection;
import java.util.List;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    public static Collection<class_3222> tracking(class_1297 entity) {
        class_3222 player = ServerPlayNetworking.getClientPlayer();
        return player == null || player == entity ? List.of() : List.of(player);
    }
}
