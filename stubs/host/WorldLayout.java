// Console host: lays out the world for the mod's jobs — flat ground (grass over dirt over stone, ground top y 63),
// oak trees, a stone mound with coal and iron ore, a wheat field, a chest, a furnace, a bed, animals, a zombie,
// and a village spot with beds that structure lookups find; and the nether: bare walled ground around its spawn.
package host;

import net.minecraft.*;

final class WorldLayout {
    static final int GROUND = 63, RADIUS = 40;
    static final class_2338 SPAWN = new class_2338(0, GROUND + 1, 0);
    static final class_2338 CHEST = new class_2338(3, GROUND + 1, -3), FURNACE = new class_2338(4, GROUND + 1, -3);
    static final class_2338 BED = new class_2338(-3, GROUND + 1, -3), VILLAGE = new class_2338(24, GROUND + 1, 24);

    private WorldLayout() {}

    static void build(class_3218 w) {
        for (int x = -RADIUS; x <= RADIUS; x++) for (int z = -RADIUS; z <= RADIUS; z++) {
            set(w, x, GROUND - 6, z, class_2246.field_9987);
            for (int y = GROUND - 5; y <= GROUND - 3; y++) set(w, x, y, z, class_2246.field_10340);
            set(w, x, GROUND - 2, z, class_2246.field_10566);
            set(w, x, GROUND - 1, z, class_2246.field_10566);
            set(w, x, GROUND, z, class_2246.field_10219);
            // The edge of the laid-out land is walled in (the game's world border), so no mob walks off into the void.
            if (Math.max(Math.abs(x), Math.abs(z)) == RADIUS) for (int y = GROUND + 1; y <= GROUND + 3; y++) set(w, x, y, z, class_2246.field_9987);
        }
        tree(w, 8, -6);
        tree(w, 12, 4);
        tree(w, -10, 9);
        tree(w, -14, 16);
        mound(w, -14, -12);
        field(w, 4, 10);
        w.method_8652(CHEST, class_2246.field_10034.method_9564(), 3);
        if (w.method_8321(CHEST) instanceof class_1263 chest) {
            chest.method_5447(0, new class_1799(class_1802.field_8317, 16));
            chest.method_5447(1, new class_1799(class_1802.field_8810, 8));
            chest.method_5447(2, new class_1799(class_1802.field_8713, 4));
            chest.method_5447(3, new class_1799(class_1802.field_8550, 1));
        }
        w.method_8652(FURNACE, class_2246.field_10181.method_9564(), 3);
        bed(w, BED, class_2350.field_11043);
        village(w);
        w.addStructure(class_7045.field_37045, VILLAGE);
        w.setSpawnPos(SPAWN);
    }

    /** The second world: a flat stone floor at ground height, walled at 16 blocks round the spawn (0 64 0). */
    static void buildNether(class_3218 w) {
        for (int x = -16; x <= 16; x++) for (int z = -16; z <= 16; z++) {
            set(w, x, GROUND, z, class_2246.field_10340);
            if (Math.max(Math.abs(x), Math.abs(z)) == 16) for (int y = GROUND + 1; y <= GROUND + 3; y++) set(w, x, y, z, class_2246.field_9987);
        }
    }

    /** The animals and the zombie of a fresh world (a saved world brings back its own). */
    static void spawnMobs(class_3218 w) {
        spawn(w, HostMobs.COW.method_5883(w), 14.5, -12.5);
        spawn(w, HostMobs.COW.method_5883(w), 16.5, -14.5);
        spawn(w, class_1299.field_6115.method_5883(w), 18.5, -9.5);
        spawn(w, class_1299.field_6115.method_5883(w), 17.5, -7.5);
        spawn(w, HostMobs.CHICKEN.method_5883(w), -6.5, 14.5);
        spawn(w, HostMobs.CHICKEN.method_5883(w), -5.5, 16.5);
        spawn(w, HostMobs.ZOMBIE.method_5883(w), -30.5, 30.5);
    }

    private static void spawn(class_3218 w, class_1297 e, double x, double z) {
        e.method_5808(x, GROUND + 1, z, 0, 0);
        w.method_8649(e);
    }

    private static void set(class_3218 w, int x, int y, int z, class_2248 block) { w.method_8652(new class_2338(x, y, z), block.method_9564(), 2); }

    private static void tree(class_3218 w, int x, int z) {
        int base = GROUND + 1;
        for (int dy = -2; dy <= 1; dy++) for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            int r = dy >= 0 ? 1 : 2;
            if (Math.abs(dx) > r || Math.abs(dz) > r || (Math.abs(dx) == r && Math.abs(dz) == r && r == 2)) continue;
            set(w, x + dx, base + 5 + dy, z + dz, class_2246.field_10503);
        }
        for (int y = base; y < base + 5; y++) set(w, x, y, z, class_2246.field_10431);
    }

    /** A 5x5 stone mound, two high, with coal and iron ore showing on its sides and top. */
    private static void mound(class_3218 w, int cx, int cz) {
        for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++) {
            set(w, cx + dx, GROUND + 1, cz + dz, class_2246.field_10340);
            if (Math.abs(dx) < 2 && Math.abs(dz) < 2) set(w, cx + dx, GROUND + 2, cz + dz, class_2246.field_10340);
        }
        set(w, cx + 2, GROUND + 1, cz, class_2246.field_10418);
        set(w, cx, GROUND + 2, cz, class_2246.field_10418);
        set(w, cx - 1, GROUND + 2, cz + 1, class_2246.field_10418);
        set(w, cx - 2, GROUND + 1, cz - 1, class_2246.field_10212);
        set(w, cx + 1, GROUND + 2, cz - 1, class_2246.field_10212);
        set(w, cx, GROUND + 1, cz + 2, class_2246.field_10212);
    }

    /** A 7x7 farmland field of wheat around a water block; the first two rows are mature. */
    private static void field(class_3218 w, int x0, int z0) {
        class_2302 wheat = (class_2302) class_2246.field_10293;
        for (int dx = 0; dx < 7; dx++) for (int dz = 0; dz < 7; dz++) {
            class_2338 ground = new class_2338(x0 + dx, GROUND, z0 + dz);
            if (dx == 3 && dz == 3) { w.method_8652(ground, class_2246.field_10382.method_9564(), 2); continue; }
            w.method_8652(ground, class_2246.field_10362.method_9564(), 2);
            w.method_8652(ground.method_10084(), wheat.method_9828(dz < 2 ? 7 : dz * 2 - 3), 2);
        }
    }

    private static void bed(class_3218 w, class_2338 foot, class_2350 facing) {
        class_2680 state = class_2246.field_10069.method_9564().method_11657(class_2383.field_11177, facing);
        w.method_8652(foot, state.method_11657(class_2244.field_9967, class_2742.field_12557), 3);
        w.method_8652(foot.method_10093(facing), state.method_11657(class_2244.field_9967, class_2742.field_12560), 3);
    }

    /** Two small plank huts with beds and a crafting table by a dirt path. */
    private static void village(class_3218 w) {
        for (int i = -6; i <= 6; i++) w.method_8652(VILLAGE.method_10069(i, -1, 0), class_2246.field_10194.method_9564(), 2);
        hut(w, VILLAGE.method_10069(-4, 0, 3));
        hut(w, VILLAGE.method_10069(3, 0, 3));
        bed(w, VILLAGE.method_10069(-6, 0, -2), class_2350.field_11043);
        w.method_8652(VILLAGE.method_10069(0, 0, -2), class_2246.field_9980.method_9564(), 3);
    }

    /** A 5x5 hut (walls two high, door gap on the north side) with a bed inside. */
    private static void hut(class_3218 w, class_2338 corner) {
        for (int dx = 0; dx < 5; dx++) for (int dz = 0; dz < 5; dz++) for (int dy = 0; dy < 3; dy++) {
            boolean wall = dx == 0 || dx == 4 || dz == 0 || dz == 4;
            boolean door = dz == 0 && dx == 2 && dy < 2;
            if (dy == 2 || (wall && !door)) w.method_8652(corner.method_10069(dx, dy, dz), class_2246.field_10161.method_9564(), 2);
        }
        bed(w, corner.method_10069(2, 0, 3), class_2350.field_11043);
    }
}
