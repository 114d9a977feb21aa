// Stand-in for net.minecraft.server.MinecraftServer: its worlds by key, the player list and a task queue run each tick.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3324;
import net.minecraft.class_5321;

public class MinecraftServer implements Executor {
    private final class_3324 playerManager = new class_3324();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private int ticks;
    private volatile Thread serverThread = Thread.currentThread();

    public class_3324 method_3760() { return playerManager; }
    public class_3218 method_30002() { return worlds.get(class_1937.field_25179); }
    public class_3218 method_3847(class_5321<class_1937> key) { return worlds.get(key); }
    public Iterable<class_3218> method_3738() { return worlds.values(); }
    public void addWorld(class_3218 world) { worlds.put(world.method_27983(), world); }
    public int method_3780() { return ticks; }
    public boolean isOnThread() { return Thread.currentThread() == serverThread; }

    /** Queues the task for the next tick, from any thread. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Runs queued tasks (including ones they queue, up to the queue size at entry) and ticks the worlds. */
    public void tick() {
        serverThread = Thread.currentThread();
        ticks++;
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try { task.run(); } catch (RuntimeException e) { System.err.println("Task failed: " + e); e.printStackTrace(); }
        }
        for (class_3218 world : worlds.values()) world.tick();
    }
}
