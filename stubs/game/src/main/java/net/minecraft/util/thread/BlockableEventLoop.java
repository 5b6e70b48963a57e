// Plain stand-in for the host (game): the thread of the server or of the client, running the work handed to it in order.
package net.minecraft.util.thread;

import java.util.concurrent.*;
import java.util.function.Supplier;
import org.slf4j.*;

public abstract class BlockableEventLoop {
    private static final Logger LOGGER = LoggerFactory.getLogger("BlockableEventLoop");

    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private final long tickNanos;
    private volatile boolean running = true;

    /** tickNanos 0: no tick. */
    protected BlockableEventLoop(String threadName, long tickNanos) {
        thread = new Thread(this::run, threadName);
        thread.setDaemon(true);
        this.tickNanos = tickNanos;
    }

    protected void tick() {
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    public <V> CompletableFuture<V> submit(Supplier<V> task) {
        CompletableFuture<V> result = new CompletableFuture<>();
        execute(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }

    /** Host: runs the work on this thread (at once when already on it) and waits for its result. */
    public <V> V call(Supplier<V> work) {
        return isSameThread() ? work.get() : submit(work).join();
    }

    protected void startThread() {
        thread.start();
    }

    /** Ends the thread once the work already queued has run. */
    protected void stopThread() throws InterruptedException {
        execute(() -> running = false);
        thread.join();
    }

    private void run() {
        long nextTick = System.nanoTime() + tickNanos;
        while (running) {
            long wait = tickNanos == 0 ? Long.MAX_VALUE : nextTick - System.nanoTime();
            if (wait <= 0) {
                runTask(this::tick);
                nextTick = Math.max(nextTick + tickNanos, System.nanoTime());
                continue;
            }
            try {
                Runnable task = tasks.poll(wait, TimeUnit.NANOSECONDS);
                if (task != null) runTask(task);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void runTask(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            LOGGER.error("Error on the {}", thread.getName(), t);
        }
    }
}
