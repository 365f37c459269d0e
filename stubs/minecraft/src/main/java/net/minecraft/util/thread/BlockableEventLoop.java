// Stand-in for Minecraft's (Reentrant)BlockableEventLoop: a thread with a task queue that execute() feeds, run by a 20-per-second tick loop.
package net.minecraft.util.thread;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public abstract class BlockableEventLoop implements Executor {
    private final ConcurrentLinkedQueue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    private int blockingCount;
    protected volatile boolean running = true;

    protected abstract Thread getRunningThread();

    public boolean isSameThread() {
        return Thread.currentThread() == getRunningThread();
    }

    /** Runs at once on the loop's own thread outside a task, otherwise queues for the next tick. */
    @Override public void execute(Runnable task) {
        if (isSameThread() && blockingCount == 0) task.run();
        else pendingRunnables.add(task);
    }

    public void runAllTasks() {
        Runnable task;
        while ((task = pendingRunnables.poll()) != null) {
            blockingCount++;
            try {
                task.run();
            } catch (RuntimeException failure) {
                failure.printStackTrace();
            } finally {
                blockingCount--;
            }
        }
    }

    /** The loop: queued tasks, then the tick, 20 times a second until running is false. */
    protected void runTicks(Runnable tick) {
        long next = System.nanoTime();
        while (running) {
            runAllTasks();
            tick.run();
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try { Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L)); }
                catch (InterruptedException stop) { running = false; }
            } else next = System.nanoTime();
        }
    }
}
