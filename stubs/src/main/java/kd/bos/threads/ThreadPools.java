// Stand-in for the host platform's thread pools. executeOnce runs a task on a thread named by its
// key, unless a task of that key is still running; the program waits for it to finish.
package kd.bos.threads;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
    private static final Map<String, Thread> RUNNING = new ConcurrentHashMap<>();

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        return new ThreadPool(Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
    }

    public static void executeOnce(String key, Runnable task) {
        RUNNING.compute(key, (k, running) -> {
            if (running != null && running.isAlive()) {
                return running;
            }
            Thread thread = new Thread(task, key);
            thread.start();
            return thread;
        });
    }
}
