package com.zenvivo.fininfo.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared pool for short background jobs such as the Room reads and writes.
 */
public class ThreadPoolUtils {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void executeOnPool(Runnable task) {
        POOL.execute(task);
    }
}
