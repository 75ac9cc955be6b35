/*
 * Runs background tasks on one cached pool shared by every caller, which makes threads as needed
 * and reuses idle ones.
 */
package cool.taomu.framework.service.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared thread pool for background tasks.
 */
public class CommonUtils {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    public static void exec(Runnable task) {
        EXECUTOR.execute(task);
    }

    /**
     * After this call, later exec calls are rejected by the pool.
     */
    public static void shutdown() {
        EXECUTOR.shutdown();
    }
}
