// Stand-in for net.minecraft.entity.Entity: position, velocity, block collision, rotation, riding, data and removal.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.MinecraftServer;

public abstract class class_1297 implements class_5568, class_1275 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final class_1299<?> type;
    private class_1937 world;
    private final int id = NEXT_ID.getAndIncrement();
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private class_243 velocity = class_243.field_1353;
    private float yaw, pitch;
    public float field_5982, field_6004;
    public double field_6038, field_5971, field_5989;
    public boolean field_5960, field_5976, field_6007;
    public int field_6012;
    public double field_6017;
    protected boolean onGround;
    protected float stepHeight;
    private class_5529 removalReason;
    private final class_2945 dataTracker;
    private class_1297 vehicle;
    private final List<class_1297> passengers = new ArrayList<>();
    private boolean noGravity, sneaking, sprinting, swimming;
    private class_4050 pose = class_4050.field_18076;
    private int air = 300, fireTicks, frozenTicks, portalCooldown;
    private class_2561 customName;
    private final java.util.Map<Object, Object> attachments = new java.util.HashMap<>();

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
        class_2945.class_9222 builder = new class_2945.class_9222(this);
        method_5693(builder);
        this.dataTracker = builder.method_56914();
    }

    protected void method_5693(class_2945.class_9222 builder) {}
    protected void method_5652(class_11372 view) {}
    protected void method_5749(class_11368 view) {}

    public class_1299<?> method_5864() { return type; }
    public class_1937 method_37908() { return world; }
    public void setWorld(class_1937 world) { this.world = world; }
    public MinecraftServer method_5682() { return world.method_8503(); }
    public class_5819 method_59922() { return world.method_8409(); }
    public class_2945 method_5841() { return dataTracker; }

    @Override public int method_5628() { return id; }
    @Override public UUID method_5667() { return uuid; }
    public void method_5826(UUID uuid) { this.uuid = uuid; }

    // ---- names
    @Override public class_2561 method_5477() { return customName != null ? customName : class_2561.method_43470(type.displayName()); }
    public void method_5665(class_2561 name) { customName = name; }
    public class_2561 method_5797() { return customName; }
    public boolean method_16914() { return customName != null; }

    // ---- position and rotation
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    public class_243 method_19538() { return new class_243(x, y, z); }
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }
    public double method_23320() { return y + method_18381(); }
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }
    public float method_18381() { return method_17682() * 0.85F; }
    public float method_17681() { return type.width(); }
    public float method_17682() { return pose == class_4050.field_18078 || pose == class_4050.field_18079 ? 0.6F : type.height(); }

    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        method_5814(x, y, z);
        method_36456(yaw);
        method_36457(pitch);
        field_5982 = this.yaw;
        field_6004 = this.pitch;
        field_6038 = x; field_5971 = y; field_5989 = z;
    }
    public void method_20620(double x, double y, double z) { method_5808(x, y, z, yaw, pitch); }
    /** Moves the entity to the position (and into the world, when it is another one). */
    public boolean method_48105(class_3218 world, double x, double y, double z, java.util.Set<class_2709> flags, float yaw, float pitch, boolean resetCamera) {
        // The flags and resetCamera are ignored, so every coordinate and angle is absolute,
        // velocity is always zeroed and riding always ends; Minecraft treats flagged values as
        // relative.
        if (world != this.world) { this.world.entities().remove(this); world.method_8649(this); }
        method_5848();
        method_5808(x, y, z, yaw, pitch);
        velocity = class_243.field_1353;
        return true;
    }

    @Override public class_238 method_5829() {
        double w = method_17681() / 2.0;
        return new class_238(x - w, y, z - w, x + w, y + method_17682(), z + w);
    }

    public float method_36454() { return yaw; }
    public float method_36455() { return pitch; }
    public void method_36456(float yaw) { if (Float.isFinite(yaw)) this.yaw = yaw; }
    public void method_36457(float pitch) { if (Float.isFinite(pitch)) this.pitch = Math.max(-90.0F, Math.min(90.0F, pitch)); }
    public float method_43078() { return yaw; }
    public void method_5636(float bodyYaw) {}
    public float method_5791() { return 0.0F; }
    public void method_5847(float headYaw) {}
    public class_2350 method_5735() { return class_2350.method_10150(yaw); }

    /** The unit vector the entity looks along (yaw 0 faces south, pitch 90 faces down). */
    public class_243 method_5720() {
        double pitchRadians = Math.toRadians(pitch), yawRadians = Math.toRadians(-yaw);
        return new class_243(Math.sin(yawRadians) * Math.cos(pitchRadians), -Math.sin(pitchRadians), Math.cos(yawRadians) * Math.cos(pitchRadians));
    }

    public double method_5858(class_1297 other) { return method_5649(other.x, other.y, other.z); }
    public double method_5649(double ox, double oy, double oz) { double dx = x - ox, dy = y - oy, dz = z - oz; return dx * dx + dy * dy + dz * dz; }
    public float method_5739(class_1297 other) { return (float) Math.sqrt(method_5858(other)); }

    // ---- velocity
    public class_243 method_18798() { return velocity; }
    public void method_18799(class_243 v) { velocity = v; }
    public void method_18800(double vx, double vy, double vz) { velocity = new class_243(vx, vy, vz); }
    public void method_5762(double dx, double dy, double dz) { velocity = velocity.method_1031(dx, dy, dz); field_6007 = true; }
    public boolean method_24828() { return onGround; }
    public boolean method_5740() { return noGravity; }
    public void method_5875(boolean noGravity) { this.noGravity = noGravity; }

    /** Moves by the given amount, stopping at solid blocks axis by axis and stepping up low ledges. */
    public void method_5784(class_1313 type, class_243 movement) {
        // The movement type is ignored, so there is no piston handling and no sneak edge stopping,
        // and collisions come only from the block boxes given by world.solidTop, never from
        // entities or Minecraft's exact block shapes.
        if (field_5960) {
            method_5814(x + movement.field_1352, y + movement.field_1351, z + movement.field_1350);
            return;
        }
        double[] box = boxArray(x, y, z);
        double dy = clip(box, 1, movement.field_1351);
        offset(box, 1, dy);
        double dx = clip(box, 0, movement.field_1352);
        offset(box, 0, dx);
        double dz = clip(box, 2, movement.field_1350);
        offset(box, 2, dz);
        boolean blocked = dx != movement.field_1352 || dz != movement.field_1350;
        boolean landed = movement.field_1351 < 0 && dy != movement.field_1351;
        if (blocked && stepHeight > 0 && (onGround || landed)) {
            double[] step = boxArray(x, y, z);
            double up = clip(step, 1, stepHeight);
            offset(step, 1, up);
            double sx = clip(step, 0, movement.field_1352);
            offset(step, 0, sx);
            double sz = clip(step, 2, movement.field_1350);
            offset(step, 2, sz);
            double down = clip(step, 1, -up);
            offset(step, 1, down);
            if (sx * sx + sz * sz > dx * dx + dz * dz + 1.0E-7) {
                box = step; dx = sx; dz = sz; dy = up + down; landed = true;
                blocked = dx != movement.field_1352 || dz != movement.field_1350;
            }
        }
        double w = method_17681() / 2.0;
        method_5814(box[0] + w, box[1], box[2] + w);
        field_5976 = blocked;
        onGround = landed;
        if (onGround) field_6017 = 0.0; else if (dy < 0) field_6017 -= dy;
        velocity = new class_243(dx != movement.field_1352 ? 0 : velocity.field_1352,
                dy != movement.field_1351 ? 0 : velocity.field_1351,
                dz != movement.field_1350 ? 0 : velocity.field_1350);
    }

    private double[] boxArray(double px, double py, double pz) {
        double w = method_17681() / 2.0;
        return new double[] { px - w, py, pz - w, px + w, py + method_17682(), pz + w };
    }

    private static void offset(double[] box, int axis, double d) { box[axis] += d; box[axis + 3] += d; }

    /** How far the box can move along the axis before it meets a solid block. */
    private double clip(double[] box, int axis, double d) {
        if (d == 0) return 0;
        double[] swept = box.clone();
        if (d > 0) swept[axis + 3] += d; else swept[axis] += d;
        int x0 = (int) Math.floor(swept[0]), x1 = (int) Math.floor(swept[3] - 1.0E-7);
        int y0 = (int) Math.floor(swept[1]) - 1, y1 = (int) Math.floor(swept[4] - 1.0E-7);
        int z0 = (int) Math.floor(swept[2]), z1 = (int) Math.floor(swept[5] - 1.0E-7);
        for (int bx = x0; bx <= x1; bx++) for (int by = y0; by <= y1; by++) for (int bz = z0; bz <= z1; bz++) {
            double top = world.solidTop(new class_2338(bx, by, bz));
            if (top < 0) continue;
            double[] block = { bx, by, bz, bx + 1, by + top, bz + 1 };
            boolean overlaps = true;
            for (int a = 0; a < 3; a++) {
                if (a != axis && (box[a + 3] <= block[a] + 1.0E-7 || box[a] >= block[a + 3] - 1.0E-7)) overlaps = false;
            }
            if (!overlaps) continue;
            if (d > 0 && block[axis] >= box[axis + 3] - 1.0E-7) d = Math.min(d, block[axis] - box[axis + 3]);
            else if (d < 0 && block[axis + 3] <= box[axis] + 1.0E-7) d = Math.max(d, block[axis + 3] - box[axis]);
        }
        return d;
    }

    // ---- ticking
    /** Base tick: remembers last position and rotation, ages, counts down timers, falls out of the world. */
    public void method_5773() {
        field_6038 = x; field_5971 = y; field_5989 = z;
        field_5982 = yaw; field_6004 = pitch;
        field_6012++;
        if (portalCooldown > 0) portalCooldown--;
        // Burning only counts down here; Minecraft also deals fire damage every 20 ticks to
        // entities that are not fire immune.
        if (fireTicks > 0) fireTicks--;
        // A passenger is placed at three quarters of its vehicle's height, not at Minecraft's
        // per-type passenger attachment point.
        if (vehicle != null) {
            if (vehicle.method_31481()) method_5848();
            else method_5814(vehicle.x, vehicle.y + vehicle.method_17682() * 0.75, vehicle.z);
        }
        if (y < world.method_31607() - 64 && world instanceof class_3218 sw) {
            method_64397(sw, new class_1282(class_8111.field_42347, null, null), 4.0F);
        }
    }

    /** Simple fall and slide used by entities without their own movement. */
    protected void tickPhysics(double gravity, double drag) {
        if (!noGravity) velocity = velocity.method_1031(0, -gravity, 0);
        method_5784(class_1313.field_6308, velocity);
        double f = onGround ? drag * 0.6 : drag;
        velocity = new class_243(velocity.field_1352 * f, velocity.field_1351 * 0.98, velocity.field_1350 * f);
    }

    public boolean method_64397(class_3218 world, class_1282 source, float amount) { return false; }

    // ---- removal
    public boolean method_5805() { return removalReason == null; }
    public boolean method_31481() { return removalReason != null; }
    public void method_5650(class_5529 reason) {
        if (removalReason != null) return;
        removalReason = reason;
        method_5848();
        for (class_1297 p : new ArrayList<>(passengers)) p.method_5848();
    }
    public void method_31472() { method_5650(class_5529.field_26999); }

    // ---- riding
    public boolean method_5804(class_1297 target) {
        // Only riding itself or its own direct passenger is refused; Minecraft also refuses loops
        // deeper in the vehicle chain and vehicles that cannot take a passenger.
        if (target == this || target.vehicle == this) return false;
        method_5848();
        vehicle = target;
        target.passengers.add(this);
        return true;
    }
    public void method_5848() {
        if (vehicle != null) { vehicle.passengers.remove(this); vehicle = null; }
    }
    public class_1297 method_5854() { return vehicle; }
    public boolean method_5765() { return vehicle != null; }
    public List<class_1297> method_5685() { return passengers; }

    // ---- flags and states
    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean v) { sprinting = v; }
    public boolean method_5715() { return sneaking; }
    public void method_5660(boolean v) { sneaking = v; }
    public boolean method_5681() { return swimming; }
    public void method_5796(boolean v) { swimming = v; }
    public class_4050 method_18376() { return pose; }
    public void method_18380(class_4050 pose) { this.pose = pose; }
    public int method_5669() { return air; }
    public void method_5855(int air) { this.air = air; }
    public int method_5748() { return 300; }
    public boolean method_5809() { return fireTicks > 0; }
    public boolean method_32314() { return frozenTicks >= 140; }
    public boolean method_30230() { return portalCooldown > 0; }
    public boolean method_7325() { return false; }
    public boolean method_5810() { return true; }
    public void method_5697(class_1297 other) {}
    public boolean method_30948(class_1297 other) { return false; }
    public boolean method_30949(class_1297 other) { return other.method_30948(this) && vehicle != other && other.vehicle != this; }
    public class_243 method_29919() { return new class_243(0.0, method_18381(), method_17681() * 0.4); }

    public boolean method_5799() { return isWater(method_24515()); }
    public boolean method_5869() { return isWater(class_2338.method_49637(x, method_23320(), z)); }
    /**
     * Any non-empty fluid counts, lava included, whereas Minecraft checks for the water tag.
     */
    private boolean isWater(class_2338 pos) { return !world.method_8316(pos).method_15769(); }

    // ---- interaction
    public class_1269 method_5688(class_1657 player, class_1268 hand) { return class_1269.field_5811; }

    public class_1542 method_5775(class_3218 world, class_1799 stack) {
        if (stack.method_7960()) return null;
        class_1542 item = new class_1542(world, x, y + 0.25, z, stack.method_7972());
        world.method_8649(item);
        return item;
    }

    /** The first block hit along the look direction from the eyes, or a miss. */
    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
        // tickDelta is ignored and any non-air block counts as a whole cube, sampled every 0.02
        // blocks; Minecraft interpolates by tickDelta and traces exact outline shapes.
        class_243 eye = method_33571(), dir = method_5720();
        class_2338 last = class_2338.method_49638(eye);
        for (double t = 0; t <= maxDistance; t += 0.02) {
            class_243 p = eye.method_1019(dir.method_1021(t));
            class_2338 pos = class_2338.method_49638(p);
            if (pos.equals(last) && t > 0) continue;
            class_2680 state = world.method_8320(pos);
            if (!state.method_26215() && (includeFluids || state.method_26227().method_15769())) {
                return new class_3965(p, sideBetween(pos, last), pos, false);
            }
            last = pos;
        }
        class_243 end = eye.method_1019(dir.method_1021(maxDistance));
        return class_3965.method_17778(end, class_2350.method_10150(yaw).method_10153(), class_2338.method_49638(end));
    }

    private static class_2350 sideBetween(class_2338 hit, class_2338 from) {
        int dx = from.method_10263() - hit.method_10263(), dy = from.method_10264() - hit.method_10264(), dz = from.method_10260() - hit.method_10260();
        if (dy > 0) return class_2350.field_11036;
        if (dy < 0) return class_2350.field_11033;
        if (dx > 0) return class_2350.field_11034;
        if (dx < 0) return class_2350.field_11039;
        return dz < 0 ? class_2350.field_11043 : class_2350.field_11035;
    }

    // ---- saving
    /** Writes position, rotation, UUID, name, flags, saved attachments, then the entity's custom data. */
    public void method_5647(class_11372 view) {
        // Keys and formats differ from Minecraft, which saves Pos, Motion and Rotation lists and
        // the UUID as an int array; velocity is not saved here.
        view.putDouble("x", x); view.putDouble("y", y); view.putDouble("z", z);
        view.putFloat("yaw", yaw); view.putFloat("pitch", pitch);
        view.method_71469("UUID", uuid.toString());
        if (customName != null) view.method_71469("CustomName", customName.getString());
        view.method_71472("NoGravity", noGravity);
        class_11372 saved = view.method_71461("attachments");
        for (java.util.Map.Entry<Object, Object> e : attachments.entrySet()) {
            if (e.getKey() instanceof net.fabricmc.fabric.api.attachment.v1.AttachmentType<?> t && t.isPersistent()) saved.method_71469(t.identifier().toString(), encode(t, e.getValue()));
        }
        method_5652(view);
    }

    /** Reads what method_5647 wrote. */
    public void method_5651(class_11368 view) {
        method_5808(view.getOptionalDouble("x").orElse(x), view.getOptionalDouble("y").orElse(y), view.getOptionalDouble("z").orElse(z),
                view.getOptionalFloat("yaw").orElse(yaw), view.getOptionalFloat("pitch").orElse(pitch));
        view.method_71441("UUID").ifPresent(u -> uuid = UUID.fromString(u));
        view.method_71441("CustomName").ifPresent(n -> customName = class_2561.method_43470(n));
        noGravity = view.method_71433("NoGravity", false);
        class_11368 saved = view.method_71434("attachments");
        for (String id : saved.keys()) {
            net.fabricmc.fabric.api.attachment.v1.AttachmentType<?> t = net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry.get(class_2960.method_60654(id));
            if (t != null && t.isPersistent()) saved.method_71441(id).ifPresent(text -> attachments.put(t, t.persistenceCodec().decode(text)));
        }
        method_5749(view);
    }

    @SuppressWarnings("unchecked")
    private static <A> String encode(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type, Object value) { return type.persistenceCodec().encode((A) value); }

    // ---- Fabric data attachments (AttachmentTarget)
    @SuppressWarnings("unchecked")
    public <A> A getAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) { return (A) attachments.get(type); }
    @SuppressWarnings("unchecked")
    public <A> A setAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type, A value) {
        return (A) (value == null ? attachments.remove(type) : attachments.put(type, value));
    }
    public boolean hasAttached(net.fabricmc.fabric.api.attachment.v1.AttachmentType<?> type) { return attachments.containsKey(type); }
    @SuppressWarnings("unchecked")
    public <A> A getAttachedOrCreate(net.fabricmc.fabric.api.attachment.v1.AttachmentType<A> type) {
        return (A) attachments.computeIfAbsent(type, t -> type.initializer().get());
    }
    public java.util.Map<Object, Object> attachments() { return attachments; }

    @Override public String toString() {
        return getClass().getSimpleName() + "[" + method_5477().getString() + " #" + id + " " + String.format("%.1f, %.1f, %.1f", x, y, z) + "]";
    }

    public enum class_5529 {
        field_26998(true), field_26999(true), field_27000(false), field_27001(false), field_27002(false);

        private final boolean destroy;
        class_5529(boolean destroy) { this.destroy = destroy; }
        public boolean method_31486() { return destroy; }
    }
}
