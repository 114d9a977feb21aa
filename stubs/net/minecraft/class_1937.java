// Stand-in for net.minecraft.world.World: a block map (air by default), block entities, entities, time and random.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.server.MinecraftServer;

public abstract class class_1937 implements class_1936, AutoCloseable {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("overworld"));
    public static final class_5321<class_1937> field_25180 = class_5321.method_29179(class_7924.field_41223, class_2960.method_60656("the_nether"));
    private static final class_2874 OVERWORLD_TYPE = new class_2874(true);

    private final boolean client;
    private final Map<Long, class_2680> blocks = new HashMap<>();
    private final Map<Long, class_2586> blockEntities = new HashMap<>();
    private final List<class_1297> entities = new ArrayList<>();
    private final class_5819 random = class_5819.method_43047();
    private final java.util.Set<String> tickFailures = new java.util.HashSet<>();
    private long time, timeOfDay = 1000;

    protected class_1937(boolean client) { this.client = client; }

    @Override public boolean method_8608() { return client; }
    @Override public class_2874 method_8597() { return OVERWORLD_TYPE; }
    @Override public MinecraftServer method_8503() { return null; }
    public class_5321<class_1937> method_27983() { return field_25179; }
    public class_5819 method_8409() { return random; }
    /**
     * Height limits are fixed at -64 up to 319 here, where the game reads them from the dimension
     * type.
     */
    public int method_31607() { return -64; }
    public boolean method_24794(class_2338 pos) { return pos.method_10264() >= -64 && pos.method_10264() < 320; }
    public boolean method_8546() { return false; }
    public boolean method_8419() { return false; }
    @Override public void close() {}

    // ---- time
    public long method_8510() { return time; }
    public long method_8532() { return timeOfDay; }
    public void setTimeOfDay(long timeOfDay) { this.timeOfDay = timeOfDay; }
    /**
     * Day is read from the time of day modulo 24000, below 12542 (so the starting 1000 is day and
     * 13000 is night), not from sky darkness as in the game.
     */
    public boolean method_8530() { return Math.floorMod(timeOfDay, 24000L) < 12542L; }
    public boolean method_23886() { return !method_8530(); }

    // ---- blocks
    @Override public class_2680 method_8320(class_2338 pos) {
        class_2680 s = blocks.get(pos.method_10063());
        return s != null ? s : class_2246.field_10124.method_9564();
    }
    @Override public class_3610 method_8316(class_2338 pos) { return method_8320(pos).method_26227(); }
    @Override public class_2586 method_8321(class_2338 pos) { return blockEntities.get(pos.method_10063()); }

    /** Sets the state; block entities come and go with chests and furnaces. */
    @Override public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        // The flags are ignored here: no neighbour updates or client sync happen, unlike the game.
        if (!method_24794(pos)) return false;
        long key = pos.method_10063();
        class_2680 old = method_8320(pos);
        if (state.method_26215()) blocks.remove(key); else blocks.put(key, state);
        if (old.method_26204() != state.method_26204()) {
            blockEntities.remove(key);
            class_2586 be = class_2586.create(pos.method_10062(), state);
            if (be != null) method_8438(be);
        }
        return true;
    }
    public boolean method_8501(class_2338 pos, class_2680 state) { return method_8652(pos, state, 3); }

    public void method_8438(class_2586 be) {
        be.method_31662(this);
        blockEntities.put(be.method_11016().method_10063(), be);
    }

    /** Replaces the block with air; drops what the block (and a container) held when asked. */
    @Override public boolean method_8651(class_2338 pos, boolean drop, class_1297 breaker, int maxUpdateDepth) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return false;
        class_2586 be = method_8321(pos);
        if (drop && this instanceof class_3218 sw) {
            List<class_1799> drops = new ArrayList<>(state.method_26204().getDroppedStacks(state));
            if (be instanceof class_1263 inv) for (int i = 0; i < inv.method_5439(); i++) drops.add(inv.method_5438(i));
            for (class_1799 stack : drops) {
                if (stack.method_7960()) continue;
                class_1542 item = new class_1542(sw, pos.method_10263() + 0.5, pos.method_10264() + 0.25, pos.method_10260() + 0.5, stack.method_7972());
                item.method_18800(random.method_43058() * 0.2 - 0.1, 0.2, random.method_43058() * 0.2 - 0.1);
                method_8649(item);
            }
        }
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** Top of the block's collision box (0..1), or -1 when it does not collide. */
    public double solidTop(class_2338 pos) {
        class_2680 state = method_8320(pos);
        if (state.method_26215()) return -1;
        class_265 shape = state.method_26220(this, pos);
        return shape.method_1110() ? -1 : shape.method_1105(class_2350.class_2351.field_11052);
    }

    /**
     * Only block collision tops are tested here, not entities or the world border as in the game;
     * farmland at y 63 (top 63.9375) under a box whose bottom is 64 leaves it empty.
     */
    @Override public boolean method_8587(class_1297 entity, class_238 box) {
        for (int x = (int) Math.floor(box.field_1323); x < box.field_1320; x++)
            for (int y = (int) Math.floor(box.field_1322); y < box.field_1325; y++)
                for (int z = (int) Math.floor(box.field_1321); z < box.field_1324; z++) {
                    double top = solidTop(new class_2338(x, y, z));
                    if (top >= 0 && y + top > box.field_1322) return false;
                }
        return true;
    }

    /** One above the highest block of the column that counts for the heightmap type (leaves skipped for NO_LEAVES). */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        // Scans the column down from 319 on every call instead of reading a stored heightmap as
        // the game does.
        for (int y = 319; y >= method_31607(); y--) {
            class_2680 s = method_8320(new class_2338(x, y, z));
            if (s.method_26215()) continue;
            boolean counts = switch (type) {
                case field_13202 -> true;
                case field_13200 -> s.method_51367();
                case field_13197 -> solidTop(new class_2338(x, y, z)) >= 0 || !s.method_26227().method_15769();
                case field_13203 -> (solidTop(new class_2338(x, y, z)) >= 0 || !s.method_26227().method_15769()) && !class_7923.field_41175.method_10221(s.method_26204()).method_12832().endsWith("leaves");
            };
            if (counts) return y + 1;
        }
        return method_31607();
    }
    public class_6880<class_1959> method_23753(class_2338 pos) { return class_1959.PLAINS; }

    /** All non-air blocks, for saving or scanning. */
    public Map<Long, class_2680> blocks() { return blocks; }
    public Iterable<class_2586> blockEntities() { return blockEntities.values(); }

    // ---- entities
    @Override public boolean method_8649(class_1297 entity) {
        if (entity == null || entities.contains(entity)) return false;
        entity.setWorld(this);
        entities.add(entity);
        return true;
    }
    public List<class_1297> entities() { return entities; }
    public class_1297 method_8469(int id) {
        for (class_1297 e : entities) if (e.method_5628() == id) return e;
        return null;
    }
    @Override public List<? extends class_1657> method_18456() {
        List<class_1657> out = new ArrayList<>();
        for (class_1297 e : entities) if (e instanceof class_1657 p && !e.method_31481()) out.add(p);
        return out;
    }
    @Override public <T extends class_1297> List<T> method_8390(Class<T> type, class_238 box, Predicate<? super T> predicate) {
        return method_18023(class_5575.method_31795(type), box, predicate);
    }
    @Override public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        List<T> out = new ArrayList<>();
        for (class_1297 e : new ArrayList<>(entities)) {
            T t = filter.method_31796(e);
            if (t != null && !e.method_31481() && e.method_5829().method_994(box) && (predicate == null || predicate.test(t))) out.add(t);
        }
        return out;
    }
    public List<class_1297> method_8335(class_1297 except, class_238 box) {
        return method_8390(class_1297.class, box, e -> e != except);
    }

    /**
     * Sounds are discarded in this stub; nothing is played or sent.
     */
    public void method_8465(class_1657 except, double x, double y, double z, class_6880<class_3414> sound, class_3419 category, float volume, float pitch, long seed) {}

    /** One game tick: time, block entities, then every entity; removed entities leave the list. */
    public void tick() {
        time++;
        timeOfDay++;
        for (class_2586 be : new ArrayList<>(blockEntities.values())) be.tick();
        for (class_1297 e : new ArrayList<>(entities)) {
            if (e.method_31481()) continue;
            // A failing entity is logged once per id and exception class and then skipped, where
            // the game's server would crash instead.
            try { e.method_5773(); } catch (RuntimeException ex) {
                if (tickFailures.add(e.method_5628() + ex.getClass().getName())) { System.err.println("Ticking " + e + " failed: " + ex); ex.printStackTrace(); }
            }
        }
        entities.removeIf(class_1297::method_31481);
    }
}
