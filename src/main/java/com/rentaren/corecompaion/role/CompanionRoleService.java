/*
 * Gives each companion a standing job and starts its work when she is otherwise free. Roles are
 * stored as companion UUID to role id in a lazily loaded JSON map that is guarded by the class
 * lock. Per-companion runtime counters live in a separate concurrent map and are never saved.
 * command reads or changes a role and stops only the action the old role started. tick runs each
 * role's work every 100 ticks, alternating between two steps for farmer, miner and hauler, and
 * backs off longer when a step is refused at once.
 */
package com.rentaren.corecompaion.role;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.rentaren.corecompaion.CoreCompaionMod;
import com.rentaren.corecompaion.action.CompanionActionController;
import com.rentaren.corecompaion.action.CompanionActionService;
import com.rentaren.corecompaion.entity.CompanionEntity;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2248;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_6862;
import net.minecraft.class_7924;

/**
 * The companion's working role. When she has nothing else to do (no action, no planner goal, not
 * held, carried or asleep) the role starts its next piece of work through the action controller:
 * a guard keeps watch, a farmer harvests and replants, a miner digs coal and iron ore, a hauler
 * picks up dropped items and stores them in a nearby chest. Roles are kept per companion UUID in
 * a JSON file and dropped when the companion is removed for good.
 */
public final class CompanionRoleService {
    /**
     * Pretty printing keeps the roles file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolved against the Fabric config directory by path().
     */
    private static final String FILE = "core_compaion/roles.json";
    /**
     * Guard patrols this plus four, so 16 blocks.
     */
    private static final int WORK_RADIUS = 12;
    /**
     * Ticks between checks, counted down in tick; the reset also applies while she is busy, so
     * checks never run every tick.
     */
    private static final int IDLE_RECHECK_TICKS = 100;
    /**
     * Replaces the normal delay after a step fails straight away.
     */
    private static final int FAILED_RETRY_TICKS = 600;
    /**
     * Tag keys for the miner's two alternating steps; each is passed alongside a matching display
     * string.
     */
    private static final class_6862<class_2248> COAL_ORES = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("coal_ores"));
    private static final class_6862<class_2248> IRON_ORES = class_6862.method_40092(class_7924.field_41254, class_2960.method_60656("iron_ores"));

    /**
     * Each id is both what the JSON file stores and what players type in the command.
     */
    private enum Role {
        IDLE("idle", "has no standing job"),
        GUARD("guard", "keeps watch and fights hostiles that come close"),
        FARMER("farmer", "harvests ripe crops and replants nearby"),
        MINER("miner", "digs coal and iron ore nearby"),
        HAULER("hauler", "picks up dropped items and stores them in a nearby chest");

        private final String id;
        private final String description;

        Role(String id, String description) {
            this.id = id;
            this.description = description;
        }

        /**
         * Exact, case-sensitive match on id; command lowercases first. Unknown text gives null.
         */
        static Role parse(String raw) {
            for (Role role : values()) {
                if (role.id.equals(raw)) {
                    return role;
                }
            }
            return null;
        }
    }

    /** Runtime state per companion: ticks until the next check, which work step is next, last started id. */
    private static final class Work {
        /**
         * Counted down by tick; a new Work starts at 0, so its first tick acts at once because the
         * pre-decrement makes it -1.
         */
        int waitTicks;
        /**
         * Even values run a role's first step and odd values its second; the value grows even when
         * a step is refused.
         */
        int step;
        /**
         * The id of the last action this role started, so command can tell role work from player
         * requests.
         */
        long actionId;
    }

    /**
     * Null until the first roles() call loads it. Reads and writes happen under the class lock,
     * from the synchronized role() or the synchronized blocks.
     */
    private static Map<String, String> roles;
    /**
     * Runtime only, so after a restart every role starts again from step 0 with no wait.
     */
    private static final Map<UUID, Work> WORK = new ConcurrentHashMap<>();

    private CompanionRoleService() {
    }

    private static synchronized Role role(CompanionEntity companion) {
        // A missing entry or an id that does not parse (a hand-edited "cook", say) both come out
        // as IDLE.
        Role role = Role.parse(roles().getOrDefault(companion.method_5667().toString(), "idle"));
        return role == null ? Role.IDLE : role;
    }

    /** Handles "role [status|idle|guard|farmer|miner|hauler]". */
    public static CompanionActionService.Result command(CompanionEntity companion, String argument) {
        // A null argument is treated as status; trimming and lowercasing make " Miner " match.
        String raw = argument == null ? "" : argument.trim().toLowerCase(Locale.ROOT);
        String name = companion.method_5476().getString();
        if (raw.isEmpty() || raw.equals("status")) {
            Role role = role(companion);
            return CompanionActionService.Result.success(name + "'s role: " + role.id + " (she " + role.description + ").");
        }
        Role role = Role.parse(raw);
        // Unknown names change nothing: no work is stopped and nothing is saved.
        if (role == null) {
            return CompanionActionService.Result.failure("Unknown role `" + raw + "`. Use idle, guard, farmer, miner or hauler.");
        }
        // Removed before the role changes so the next tick builds a fresh Work and the new role
        // acts on its first tick.
        Work work = WORK.remove(companion.method_5667());
        CompanionActionController controller = companion.getActionController();
        // Work started by the old role stops; anything the player asked for keeps running.
        if (work != null && controller.isBusy() && controller.currentActionId() == work.actionId) {
            controller.stop();
        }
        synchronized (CompanionRoleService.class) {
            if (role == Role.IDLE) {
                // IDLE is stored as no entry, which reads back as idle anyway, so the file only
                // lists working companions.
                roles().remove(companion.method_5667().toString());
            } else {
                roles().put(companion.method_5667().toString(), role.id);
            }
            // Rewrites the whole file on every change.
            save();
        }
        return CompanionActionService.Result.success(name + (role == Role.IDLE ? " is now idle" : " is now a " + role.id) + ": she " + role.description + ".");
    }

    public static void tick(class_3218 world, CompanionEntity companion) {
        // Idle companions never create a Work entry.
        Role role = role(companion);
        if (role == Role.IDLE) {
            return;
        }
        Work work = WORK.computeIfAbsent(companion.method_5667(), id -> new Work());
        // With waitTicks at 100, the next 99 calls return here and the 100th goes on.
        if (--work.waitTicks > 0) {
            return;
        }
        work.waitTicks = IDLE_RECHECK_TICKS;
        CompanionActionController controller = companion.getActionController();
        // Any other activity, being held or carried, method_6113, or staying (for every role
        // except guard) skips this check until the next one.
        if (controller.isBusy() || companion.getGoalTaskExecutor().isRunning() || !companion.method_5805()
                || companion.isHoldingHands() || companion.isShoulderCarried() || companion.method_6113()
                || (companion.isStaying() && role != Role.GUARD)) {
            return;
        }
        // Post-increment: step 0 runs harvest, coal or collect, step 1 runs replant, iron or
        // deposit, and so on.
        boolean first = work.step++ % 2 == 0;
        long id = switch (role) {
            case GUARD -> controller.startDefend(WORK_RADIUS + 4);
            case FARMER -> first ? controller.startHarvest(16, WORK_RADIUS) : controller.startReplant(16, WORK_RADIUS);
            // Every drop is kept (stack -> true); each start asks for 4 blocks within the work
            // radius.
            case MINER -> first
                    ? controller.startMineTagCollectingDrops(COAL_ORES, "#minecraft:coal_ores", 4, WORK_RADIUS, stack -> true)
                    : controller.startMineTagCollectingDrops(IRON_ORES, "#minecraft:iron_ores", 4, WORK_RADIUS, stack -> true);
            // The deposit step takes every stack, labelled "everything" for messages.
            case HAULER -> first ? controller.startCollectItems(32, WORK_RADIUS)
                    : controller.startDeposit(stack -> true, "everything", WORK_RADIUS, true);
            // Unreachable because idle returned earlier, but the switch must cover every constant.
            case IDLE -> 0L;
        };
        // Stored even for a refused start; command compares it with the controller's current id.
        work.actionId = id;
        CompanionActionController.ActionCompletion done = controller.lastActionCompletion();
        // A step that was refused at once (nothing to do, no chest, no seeds) waits longer.
        if (!controller.isBusy() && done != null && done.id() == id && !done.successful()) {
            work.waitTicks = FAILED_RETRY_TICKS;
        }
    }

    /** Drops the role of a companion that is gone for good. */
    public static void remove(UUID companionUuid) {
        // Cleared whether or not a role was saved.
        WORK.remove(companionUuid);
        synchronized (CompanionRoleService.class) {
            // Saves only when an entry was actually removed, so the file is not rewritten for
            // companions that never had a role.
            if (roles().remove(companionUuid.toString()) != null) {
                save();
            }
        }
    }

    private static Map<String, String> roles() {
        // Loaded once per run; a TreeMap keeps keys sorted so the saved file keeps a stable order.
        if (roles == null) {
            roles = new TreeMap<>();
            Path path = path();
            if (Files.exists(path)) {
                try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                    Map<String, String> loaded = GSON.fromJson(reader, new TypeToken<Map<String, String>>() { }.getType());
                    // Gson returns null for an empty file, which leaves the map empty.
                    if (loaded != null) {
                        roles.putAll(loaded);
                    }
                } catch (Exception error) {
                    // An unreadable file is logged and treated as empty; the next save overwrites
                    // it with the in-memory roles.
                    CoreCompaionMod.LOGGER.warn("Could not load companion roles {}.", path, error);
                }
            }
        }
        return roles;
    }

    private static void save() {
        Path path = path();
        try {
            // Creates the core_compaion folder on first save.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                GSON.toJson(roles(), writer);
            }
        } catch (Exception error) {
            // Failure is only logged; the in-memory roles stay in effect until the next save
            // succeeds.
            CoreCompaionMod.LOGGER.warn("Could not save companion roles {}.", path, error);
        }
    }

    private static Path path() {
        // Looked up on each load and save rather than cached.
        return FabricLoader.getInstance().getConfigDir().resolve(FILE);
    }
}
