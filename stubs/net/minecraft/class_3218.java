// Stand-in for net.minecraft.server.world.ServerWorld: a server world (by key), with a spawn point and known structures.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;

/**
 * method_65096 spawns nothing and returns its count argument, where Minecraft returns how many
 * players were sent the particles. method_8487 finds only positions passed to addStructure and
 * ignores skipReferenced, where Minecraft searches the structures the world generates.
 */
public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final Map<class_6862<class_3195>, List<class_2338>> structures = new HashMap<>();
    private class_2338 spawnPos = new class_2338(0, 64, 0);

    public class_3218(MinecraftServer server, class_5321<class_1937> key) {
        super(false);
        this.server = server;
        this.key = key;
    }

    @Override public MinecraftServer method_8503() { return server; }
    @Override public class_5321<class_1937> method_27983() { return key; }
    public void method_29199(long timeOfDay) { setTimeOfDay(timeOfDay); }
    public class_2338 spawnPos() { return spawnPos; }
    public void setSpawnPos(class_2338 pos) { spawnPos = pos; }

    @Override
    @SuppressWarnings("unchecked")
    public List<class_3222> method_18456() { return (List<class_3222>) (List<?>) method_8390(class_3222.class, new class_238(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7), p -> true); }

    public <T extends class_1297> List<? extends T> method_18198(class_5575<class_1297, T> filter, java.util.function.Predicate<? super T> predicate) {
        return method_18023(filter, new class_238(-3.0E7, -2048, -3.0E7, 3.0E7, 2048, 3.0E7), predicate);
    }

    public class_1297 method_14190(UUID uuid) {
        for (class_1297 e : entities()) if (e.method_5667().equals(uuid)) return e;
        return null;
    }

    /** The whole stand-in world is always loaded. */
    public boolean method_37116(long chunkPos) { return true; }

    public <T extends class_2394> int method_65096(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) { return count; }

    /** Marks a structure (e.g. a village) at the position, for locateStructure. */
    public void addStructure(class_6862<class_3195> tag, class_2338 pos) { structures.computeIfAbsent(tag, t -> new ArrayList<>()).add(pos); }

    /** The nearest known structure of the tag within the radius (in chunks), or null. */
    public class_2338 method_8487(class_6862<class_3195> tag, class_2338 center, int radius, boolean skipReferenced) {
        class_2338 best = null;
        double bestDist = (radius * 16.0) * (radius * 16.0);
        for (class_2338 pos : structures.getOrDefault(tag, List.of())) {
            double dx = pos.method_10263() - center.method_10263(), dz = pos.method_10260() - center.method_10260();
            if (dx * dx + dz * dz <= bestDist) { bestDist = dx * dx + dz * dz; best = pos; }
        }
        return best;
    }
}
