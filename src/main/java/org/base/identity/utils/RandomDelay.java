package org.base.identity.utils;

import java.util.Random;

/** Random pauses that spread requests from many devices over time. */
public class RandomDelay {
    private static final Random random = new Random();
    private static final int MAX_DELAY_MS = 5000;

    /** A delay in milliseconds in [0, 5000). */
    public static long nextDelay() {
        return random.nextInt(MAX_DELAY_MS);
    }

    public static void sleepRandomly() {
        try {
            Thread.sleep(nextDelay());
        } catch (InterruptedException ignored) {
        }
    }
}
