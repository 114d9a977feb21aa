// Stand-in for net.minecraft.entity.LivingEntity: health, attributes, equipment, hands, effects, sleep, walking and death.
package net.minecraft;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;

public abstract class class_1309 extends class_1297 {
    public float field_6220, field_6259;
    public float field_6212, field_6227, field_6250;
    private float bodyYaw, headYaw;
    private float health;
    private final class_5132 attributes;
    private final Map<class_6880<class_1320>, Double> attributeOverrides = new LinkedHashMap<>();
    private final EnumMap<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
    private final Map<class_6880<class_1291>, class_1293> effects = new LinkedHashMap<>();
    private class_1268 activeHand;
    private boolean jumping, handSwinging, dead;
    private int jumpCooldown, handSwingTicks, deathTime, hurtTime;
    private float movementSpeed;
    private class_2338 sleepingPos;
    private class_1309 attacker, attacking;

    protected class_1309(class_1299<? extends class_1309> type, class_1937 world) {
        super(type, world);
        attributes = class_5135.method_26873(type);
        health = method_6063();
        stepHeight = 0.6F;
    }

    // ---- attributes and health
    public double method_45325(class_6880<class_1320> attribute) {
        Double v = attributeOverrides.get(attribute);
        return v != null ? v : attributes.method_26864(attribute);
    }
    public void setBaseAttribute(class_6880<class_1320> attribute, double value) { attributeOverrides.put(attribute, value); }
    public float method_6063() { return (float) method_45325(class_5134.field_23716); }
    public float method_6032() { return health; }
    public void method_6033(float health) { this.health = Math.max(0.0F, Math.min(method_6063(), health)); }
    public void method_6025(float amount) { if (health > 0) method_6033(health + amount); }
    public boolean method_29504() { return health <= 0.0F; }
    @Override public boolean method_5805() { return super.method_5805() && health > 0.0F; }
    public class_1309 method_6065() { return attacker; }
    public class_1309 method_6052() { return attacking; }

    // ---- rotation
    @Override public float method_43078() { return bodyYaw; }
    @Override public void method_5636(float bodyYaw) { this.bodyYaw = bodyYaw; }
    @Override public float method_5791() { return headYaw; }
    @Override public void method_5847(float headYaw) { this.headYaw = headYaw; }

    // ---- equipment and hands
    public class_1799 method_6118(class_1304 slot) { return equipment.getOrDefault(slot, class_1799.field_8037); }
    public void method_5673(class_1304 slot, class_1799 stack) { equipment.put(slot, stack == null ? class_1799.field_8037 : stack); }
    public class_1799 method_5998(class_1268 hand) { return method_6118(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171); }
    public void method_6122(class_1268 hand, class_1799 stack) { method_5673(hand == class_1268.field_5808 ? class_1304.field_6173 : class_1304.field_6171, stack); }
    public class_1799 method_6047() { return method_5998(class_1268.field_5808); }
    public class_1799 method_6079() { return method_5998(class_1268.field_5810); }
    public void method_6019(class_1268 hand) { activeHand = hand; }
    public void method_6021() { activeHand = null; }
    public boolean method_6115() { return activeHand != null && !method_5998(activeHand).method_7960(); }
    public class_1799 method_6030() { return method_6115() ? method_5998(activeHand) : class_1799.field_8037; }
    public void method_6104(class_1268 hand) { handSwinging = true; handSwingTicks = 0; }
    public float method_6055(float tickDelta) { return handSwinging ? Math.min(1.0F, (handSwingTicks + tickDelta) / 6.0F) : 0.0F; }

    // ---- status effects
    public Collection<class_1293> method_6026() { return effects.values(); }
    public boolean method_6059(class_6880<class_1291> type) { return effects.containsKey(type); }
    public class_1293 method_6112(class_6880<class_1291> type) { return effects.get(type); }
    /**
     * Unlike Minecraft, which keeps the stronger or longer of two effects of one type and can
     * refuse an effect, this stub always stores the new effect over the old one and always returns
     * true.
     */
    public boolean method_6092(class_1293 effect) {
        if (effect.method_5579() == class_1294.field_5915) { method_6025(4 << effect.method_5578()); return true; }
        effects.put(effect.method_5579(), effect);
        return true;
    }
    public boolean method_6016(class_6880<class_1291> type) { return effects.remove(type) != null; }

    // ---- movement
    public float method_6029() { return movementSpeed; }
    public void method_6125(float speed) { movementSpeed = speed; }
    public void method_6100(boolean jumping) { this.jumping = jumping; }
    public boolean method_6101() { return false; }
    public boolean method_6109() { return false; }
    public boolean method_29920() { return true; }

    protected void method_6043() {
        class_243 v = method_18798();
        method_18800(v.field_1352, 0.42, v.field_1350);
        if (method_5624()) {
            double r = Math.toRadians(method_36454());
            method_5762(-Math.sin(r) * 0.2, 0, Math.cos(r) * 0.2);
        }
    }

    /** Applies the movement input (strafe, up, forward) turned by yaw, then gravity and drag. */
    public void method_6091(class_243 input) {
        boolean water = method_5799();
        double speed = water ? 0.02 : method_24828() ? movementSpeed : 0.02;
        double len = input.method_1027();
        if (len > 1.0E-7) {
            class_243 in = len > 1.0 ? input.method_1029() : input;
            double r = Math.toRadians(method_36454()), sin = Math.sin(r), cos = Math.cos(r);
            method_5762((in.field_1352 * cos - in.field_1350 * sin) * speed, water ? in.field_1351 * 0.04 : 0, (in.field_1350 * cos + in.field_1352 * sin) * speed);
        }
        method_5784(class_1313.field_6308, method_18798());
        class_243 v = method_18798();
        double vy = v.field_1351;
        if (!method_5740()) vy -= water ? 0.02 : 0.08;
        double drag = water ? 0.8 : method_24828() ? 0.546 : 0.91;
        method_18800(v.field_1352 * drag, vy * (water ? 0.8 : 0.98), v.field_1350 * drag);
    }

    /** Server AI of this tick; mobs run goals, navigation and controls here. */
    protected void method_6023() {}

    public void method_6007() {
        if (jumpCooldown > 0) jumpCooldown--;
        if (method_37908() instanceof class_3218) method_6023();
        if (method_6113()) { field_6250 = field_6212 = 0; return; }
        if (jumping) {
            if (method_5799()) method_5762(0, 0.04, 0);
            else if (method_24828() && jumpCooldown == 0) { method_6043(); jumpCooldown = 10; }
        } else jumpCooldown = 0;
        method_6091(new class_243(field_6212, field_6227, field_6250));
    }

    @Override
    public void method_5773() {
        super.method_5773();
        field_6220 = bodyYaw;
        field_6259 = headYaw;
        if (method_29504()) {
            if (++deathTime >= 20 && !(this instanceof class_1657)) method_5650(class_5529.field_26998);
            return;
        }
        effects.values().removeIf(e -> {
            if (e.method_5579() == class_1294.field_5924 && field_6012 % Math.max(1, 50 >> e.method_5578()) == 0) method_6025(1.0F);
            return !e.tick();
        });
        if (hurtTime > 0) hurtTime--;
        if (!method_5869()) method_5855(Math.min(method_5748(), method_5669() + 4));
        else if (method_5669() > -20) method_5855(method_5669() - 1);
        else if (method_37908() instanceof class_3218 world) { method_5855(0); method_64397(world, class_1282.of("drown"), 2.0F); }
        if (handSwinging && ++handSwingTicks >= 6) { handSwinging = false; handSwingTicks = 0; }
        method_6007();
    }

    // ---- sleeping
    public boolean method_6113() { return sleepingPos != null; }
    public Optional<class_2338> method_18398() { return Optional.ofNullable(sleepingPos); }
    public void method_18403(class_2338 pos) {
        if (method_5765()) method_5848();
        sleepingPos = pos;
        method_18380(class_4050.field_18078);
        method_5814(pos.method_10263() + 0.5, pos.method_10264() + 0.6875, pos.method_10260() + 0.5);
        method_18799(class_243.field_1353);
        setBedOccupied(pos, true);
    }
    public void method_18400() {
        if (sleepingPos == null) return;
        setBedOccupied(sleepingPos, false);
        class_2338 pos = sleepingPos;
        sleepingPos = null;
        method_18380(class_4050.field_18076);
        // The entity wakes on top of the bed block, while Minecraft looks for a free standing spot
        // beside the bed.
        method_5814(pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5);
    }
    public class_2350 method_18401() {
        if (sleepingPos == null) return null;
        class_2680 state = method_37908().method_8320(sleepingPos);
        return state.method_26204() instanceof class_2244 ? state.method_11654(class_2383.field_11177) : null;
    }
    private void setBedOccupied(class_2338 pos, boolean occupied) {
        class_2680 state = method_37908().method_8320(pos);
        if (state.method_26204() instanceof class_2244) method_37908().method_8652(pos, state.method_11657(class_2244.field_9968, occupied), 3);
    }

    // ---- combat and death
    public boolean method_6057(class_1297 other) {
        class_243 from = method_33571(), to = other.method_33571();
        double dist = Math.sqrt(from.method_1025(to));
        if (dist > 128) return false;
        class_243 step = to.method_1020(from).method_1029().method_1021(0.25);
        class_243 p = from;
        // Sight is tested by sampling points every 0.25 blocks, and only a block whose solidTop is
        // at least 1.0 stops it, unlike Minecraft's raycast against block collision shapes.
        for (double t = 0; t < dist; t += 0.25, p = p.method_1019(step)) {
            if (method_37908().solidTop(class_2338.method_49638(p)) >= 1.0) return false;
        }
        return true;
    }

    public boolean method_6121(class_3218 world, class_1297 target) {
        method_6104(class_1268.field_5808);
        return target.method_64397(world, class_1282.attack(this), (float) method_45325(class_5134.field_23721));
    }

    @Override
    public boolean method_64397(class_3218 world, class_1282 source, float amount) {
        // Unlike Minecraft, there is no invulnerability window after a hit, and armor and
        // resistance do not lower the amount, so every call with a positive amount on a living
        // entity lands in full.
        if (!method_5805() || amount <= 0) return false;
        if (method_6113()) method_18400();
        float base = amount;
        // A raised shield blocks any hit that has an attacker entity, from any direction, while
        // Minecraft blocks only hits that come from in front.
        boolean blocked = method_6115() && method_6030().method_31574(class_1802.field_8255) && source.method_5529() != null;
        if (blocked) amount = 0.0F;
        method_6033(health - amount);
        hurtTime = 10;
        if (source.method_5529() instanceof class_1309 living) {
            attacker = living;
            living.attacking = this;
            if (!blocked) {
                double dx = method_23317() - living.method_23317(), dz = method_23321() - living.method_23321();
                double d = Math.max(0.01, Math.sqrt(dx * dx + dz * dz));
                method_5762(dx / d * 0.4, method_24828() ? 0.36 : 0, dz / d * 0.4);
            }
        }
        if (health <= 0.0F) method_6078(source);
        else ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, base, amount, blocked);
        return !blocked;
    }

    public void method_6078(class_1282 source) {
        if (dead) return;
        dead = true;
        method_18380(class_4050.field_18082);
        if (method_37908() instanceof class_3218 world) {
            method_16078(world);
            method_6099(world, source, source.method_5529() instanceof class_1657);
            if (source.method_5529() != null) ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.invoker().afterKilledOtherEntity(world, source.method_5529(), this);
        }
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    /** Brings a dead entity back to full health (used when a player respawns). */
    protected void revive() { dead = false; deathTime = 0; method_18380(class_4050.field_18076); health = method_6063(); }

    protected void method_16078(class_3218 world) {}
    protected void method_6099(class_3218 world, class_1282 source, boolean causedByPlayer) {}

    // ---- saving
    @Override
    protected void method_5652(class_11372 view) {
        // Only health and equipment are written, while Minecraft also saves status effects and
        // attributes, so active effects are lost when this stub reloads.
        view.putFloat("Health", health);
        class_11372 gear = view.method_71461("equipment");
        for (class_1304 slot : class_1304.values()) {
            class_1799 stack = equipment.get(slot);
            if (stack != null && !stack.method_7960()) class_1262.writeStack(gear.method_71461(slot.method_15434()), stack);
        }
    }

    @Override
    protected void method_5749(class_11368 view) {
        view.getOptionalFloat("Health").ifPresent(h -> health = h);
        class_11368 gear = view.method_71434("equipment");
        for (class_1304 slot : class_1304.values()) {
            class_1799 stack = class_1262.readStack(gear.method_71434(slot.method_15434()));
            if (!stack.method_7960()) equipment.put(slot, stack);
        }
    }
}
