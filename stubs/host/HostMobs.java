// Console host: the cows, chickens and zombie of the host world (the mod never names their classes).
package host;

import java.util.EnumSet;
import net.minecraft.*;

/**
 * Registers three mob types under fixed ids, with their sizes and default attributes, and defines
 * their classes. Only the zombie is placed in the monster spawn group. Registration runs when the
 * class loads, which calling bootstrap triggers. Unlike the game's zombie, this one gets just
 * three goals: attacking, wandering and looking at players. Its own attack goal picks targets only
 * at night and skips animals and other monsters.
 */
public final class HostMobs {
    public static final class_1299<Cow> COW = register("cow", Cow::new, 0.9F, 1.4F);
    public static final class_1299<Chicken> CHICKEN = register("chicken", Chicken::new, 0.4F, 0.7F);
    public static final class_1299<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F);

    static {
        net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.register(COW, class_1308.method_26828().method_26868(class_5134.field_23716, 10.0).method_26868(class_5134.field_23719, 0.2));
        net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.register(CHICKEN, class_1308.method_26828().method_26868(class_5134.field_23716, 4.0).method_26868(class_5134.field_23719, 0.25));
        net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry.register(ZOMBIE, class_1308.method_26828().method_26868(class_5134.field_23719, 0.23).method_26868(class_5134.field_23721, 3.0).method_26868(class_5134.field_23717, 35.0));
    }

    private HostMobs() {}

    /** Loads the class, registering the types. */
    public static void bootstrap() {}

    private static <T extends class_1297> class_1299<T> register(String id, class_1299.class_4049<T> factory, float w, float h) {
        class_5321<class_1299<?>> key = class_5321.method_29179(class_7924.field_41266, class_2960.method_60656(id));
        return class_2378.method_39197(class_7923.field_41177, key, class_1299.class_1300.method_5903(factory, id.equals("zombie") ? class_1311.field_6302 : class_1311.field_6294).method_17687(w, h).method_5905(key));
    }

    public static final class Cow extends class_10730 {
        public Cow(class_1299<? extends Cow> type, class_1937 world) { super(type, world); }
    }

    public static final class Chicken extends class_1429 {
        public Chicken(class_1299<? extends Chicken> type, class_1937 world) { super(type, world); }
        @Override public boolean method_6481(class_1799 stack) { return stack.method_31574(class_1802.field_8317); }
    }

    /** Wanders; chases and hits a player or mob it can see within 16 blocks at night. */
    public static final class Zombie extends class_1588 {
        public Zombie(class_1299<? extends Zombie> type, class_1937 world) { super(type, world); }

        @Override protected void method_5959() {
            field_6201.method_6277(2, new Attack());
            field_6201.method_6277(7, new class_1394(this, 1.0));
            field_6201.method_6277(8, new class_1361(this, class_1657.class, 8.0F));
        }

        private final class Attack extends class_1352 {
            private int cooldown;
            Attack() { method_6265(EnumSet.of(class_4134.field_18405, class_4134.field_18406)); }

            private class_1309 find() {
                if (method_37908().method_8530()) return null;
                for (class_1309 e : method_37908().method_8390(class_1309.class, method_5829().method_1014(16.0), e -> e != Zombie.this && e.method_5805() && !(e instanceof class_1429) && !(e instanceof class_1588))) {
                    if (method_6057(e)) return e;
                }
                return null;
            }
            @Override public boolean method_6264() { class_1309 t = find(); method_5980(t); return t != null; }
            @Override public boolean method_6266() { class_1309 t = method_5968(); return t != null && t.method_5805() && method_5858(t) < 24 * 24 && method_37908().method_23886(); }
            @Override public void method_6270() { method_5980(null); method_5942().method_6340(); }
            @Override public void method_6268() {
                class_1309 t = method_5968();
                method_5988().method_35111(t);
                if (cooldown > 0) cooldown--;
                if (method_5858(t) > 2.5 * 2.5) { if (field_6012 % 10 == 0 || method_5942().method_6357()) method_5942().method_6335(t, 1.0); }
                else if (cooldown == 0 && method_37908() instanceof class_3218 w) { method_6121(w, t); cooldown = 20; }
            }
        }
    }
}
