// Stand-in for net.minecraft.server.MinecraftServer: one world, the player list and a task queue run each tick.
package net.minecraft.server;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import net.minecraft.class_3218;
import net.minecraft.class_3324;

public class MinecraftServer implements Executor {
    private final class_3324 playerManager = new class_3324();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_3218 overworld;
    private int ticks;
    private volatile Thread serverThread = Thread.currentThread();

    public class_3324 method_3760() { return playerManager; }
    public class_3218 method_30002() { return overworld; }
    public Iterable<class_3218> method_3738() { return java.util.List.of(overworld); }
    public void setOverworld(class_3218 world) { overworld = world; }
    public int method_3780() { return ticks; }
    public boolean isOnThread() { return Thread.currentThread() == serverThread; }

    /** Queues the task for the next tick, from any thread. */
    @Override public void execute(Runnable task) { tasks.add(task); }

    /** Runs queued tasks (including ones they queue, up to the queue size at entry) and ticks the world. */
    public void tick() {
        serverThread = Thread.currentThread();
        ticks++;
        for (int n = tasks.size(); n > 0; n--) {
            Runnable task = tasks.poll();
            if (task == null) break;
            try { task.run(); } catch (RuntimeException e) { System.err.println("Task failed: " + e); e.printStackTrace(); }
        }
        if (overworld != null) overworld.tick();
    }
}
