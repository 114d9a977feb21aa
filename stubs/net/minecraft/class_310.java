// Stand-in for net.minecraft.client.MinecraftClient: the client singleton (player, world, screen, textures).
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;

public class class_310 implements Executor {
    private static class_310 instance;
    public class_746 field_1724;
    public class_638 field_1687;
    public class_437 field_1755;
    private final class_276 framebuffer = new class_276(854, 480) {};
    private final class_1060 textureManager = new class_1060();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private volatile Thread clientThread;

    protected class_310() {}

    public static synchronized class_310 method_1551() {
        if (instance == null) instance = new class_310();
        return instance;
    }

    public class_276 method_1522() { return framebuffer; }
    public class_1060 method_1531() { return textureManager; }
    public boolean method_18854() { return clientThread == null || Thread.currentThread() == clientThread; }

    /** Opens screen (null closes the current one). */
    public void method_1507(class_437 screen) {
        class_437 old = field_1755;
        field_1755 = screen;
        if (old != null && old != screen) old.method_25432();
        if (screen != null) screen.method_25423(this, framebuffer.field_1482, framebuffer.field_1481);
    }

    /** Runs the task now; once the host has named a client thread, tasks from other threads wait for runTasks(). */
    @Override public void execute(Runnable task) {
        if (method_18854()) { task.run(); return; }
        synchronized (tasks) { tasks.add(task); }
    }

    /** Host helper: the thread that owns the client (its tick loop must then call runTasks()). */
    public void setClientThread(Thread thread) { clientThread = thread; }
    /** Host helper: runs the tasks queued from other threads. */
    public void runTasks() {
        while (true) {
            Runnable r;
            synchronized (tasks) { r = tasks.poll(); }
            if (r == null) return;
            r.run();
        }
    }
}
