// Stand-in for net.minecraft.entity.damage.DamageSource: a damage type key with the direct and the attacking entity.
package net.minecraft;

public class class_1282 {
    private final class_5321<class_8110> type;
    private final class_1297 source, attacker;

    public class_1282(class_5321<class_8110> type, class_1297 source, class_1297 attacker) {
        this.type = type;
        this.source = source;
        this.attacker = attacker;
    }

    /** Sources the stand-in world deals: an attack by a mob or player, a fall, generic damage. */
    public static class_1282 attack(class_1297 attacker) {
        return new class_1282(key(attacker instanceof class_1657 ? "player_attack" : "mob_attack"), attacker, attacker);
    }
    public static class_1282 of(String typeId) { return new class_1282(key(typeId), null, null); }
    private static class_5321<class_8110> key(String id) { return class_5321.method_29179(class_7924.field_42534, class_2960.method_60656(id)); }

    public boolean method_49708(class_5321<class_8110> key) { return type.equals(key); }
    public class_5321<class_8110> typeKey() { return type; }
    public class_1297 method_5526() { return source; }
    public class_1297 method_5529() { return attacker; }

    /** "<victim> was slain by <attacker>" or "<victim> died (<type>)". */
    public class_2561 method_5506(class_1309 killed) {
        String victim = killed.method_5476().getString();
        if (attacker != null) return class_2561.method_43470(victim + " was slain by " + attacker.method_5476().getString());
        String id = type.method_29177().method_12832();
        return class_2561.method_43470(switch (id) {
            case "fall" -> victim + " hit the ground too hard";
            case "drown" -> victim + " drowned";
            case "out_of_world" -> victim + " fell out of the world";
            default -> victim + " died";
        });
    }
}
