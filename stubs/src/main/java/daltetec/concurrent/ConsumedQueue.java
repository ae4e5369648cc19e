// Stand-in for the host application that loads this plug-in: a queue whose items are run by its own threads or by an executor.
package daltetec.concurrent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;

public class ConsumedQueue<T> {

    private final Consumer<T> consumer;
    private final Logger logger;
    private final ScheduledThreadPoolExecutor executor;
    private final BlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private final List<Thread> threads = new ArrayList<>();

    /** Items are taken by consumerCount daemon threads named after the format. */
    public ConsumedQueue(int consumerCount, Consumer<T> consumer, String threadNameFormat, Logger logger) {
        this.consumer = consumer;
        this.logger = logger;
        this.executor = null;
        for (int i = 0; i < consumerCount; i++) {
            Thread thread = new Thread(this::consume, String.format(threadNameFormat, i));
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }
    }

    /** Items are run by the executor. */
    public ConsumedQueue(ScheduledThreadPoolExecutor executor, Consumer<T> consumer, Logger logger) {
        this.consumer = consumer;
        this.logger = logger;
        this.executor = executor;
    }

    public void enqueue(T item) {
        if (executor != null) {
            executor.execute(() -> run(item));
        } else {
            queue.add(item);
        }
    }

    /** Stops the own threads; items not yet taken are dropped. */
    public void shutdownNow() {
        threads.forEach(Thread::interrupt);
        queue.clear();
    }

    private void consume() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                run(queue.take());
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run(T item) {
        try {
            consumer.accept(item);
        } catch (RuntimeException e) {
            logger.error("Queued item failed", e);
        }
    }
}
