/*
 * Runs repeated System.gc() requests on a background thread and stops early once the JVM's total
 * memory has shrunk enough. The synchronized start methods check and set a shared volatile flag,
 * so at most one background run exists at a time. The worker clears the flag when it ends, and
 * calls made in the meantime return false without starting anything.
 */
package com.garlania.service.business;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class GarbageCollectorUtils {
    private static final long INTERVAL = 5000L;
    private static final int MAX_ITERATIONS = 5;

    private static final int MEMORY_REDUCE_FACTOR = 2;

    /**
     * Volatile because the worker thread clears it without holding the class lock, and later start
     * calls must see that write.
     */
    private static volatile boolean isRunning = false;

    public static synchronized boolean startGarbageCollector() {
        return startGarbageCollector(MAX_ITERATIONS);
    }

    public static synchronized boolean startGarbageCollector(int iterations) {
        if (isRunning) {
            log.info("Previous run not yet finished. Skip.");
            return false;
        }

        // Example: 8 is capped to 5 with a warning, while 3 stays 3. Zero or a negative value
        // passes through, and the loop then runs zero times.
        int adjustedIterations = Math.min(iterations, MAX_ITERATIONS);

        if (adjustedIterations < iterations) {
            log.warn(iterations +
                    " iteration exceeds the maximum possible number of iterations, the number of iterations will be reduced to " +
                    adjustedIterations);
        }

        // Set before the thread starts, so the worker's reset always comes after it.
        isRunning = true;

        var gcThread = new Thread(new GarbageCollectorTask(adjustedIterations));
        gcThread.start();


        return true;
    }

    @AllArgsConstructor
    private static class GarbageCollectorTask implements Runnable {
        private int iterations;

        @Override
        public void run() {
            // Baseline is the heap the JVM currently holds (totalMemory), not the part in use.
            long initialMemory = Runtime.getRuntime().totalMemory();

            for (int i = 0; i < iterations; i ++) {
                System.gc();

                try {
                    // Waits 5 seconds per iteration, so a full run lasts at most 5 x 5 = 25
                    // seconds. An interrupt is swallowed and the loop goes on.
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    //ignore
                }

                var currentFreeMemory = Runtime.getRuntime().totalMemory();

                // Example: an initial 800 MB and a current 350 MB give 800 > 700, so the loop
                // stops. A current 450 MB gives 800 > 900, which is false, so it continues.
                if (initialMemory > MEMORY_REDUCE_FACTOR*currentFreeMemory) {
                    log.info("Used memory has decreased by more than " + MEMORY_REDUCE_FACTOR +" times. From " + initialMemory + " to " + currentFreeMemory);
                    break;
                }
            }

            // Reached both after the last iteration and after an early break, which lets the next
            // start call proceed.
            isRunning = false;
        }
    }
}
