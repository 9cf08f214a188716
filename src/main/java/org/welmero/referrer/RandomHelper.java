package org.welmero.referrer;

import java.util.Locale;
import java.util.Random;

/**
 * The fixed seed of 100 gives the same sequence in every process.
 */
public class RandomHelper {
    private static Random random = new Random(100);

    /**
     * Yields start to start + limit - 1, for example limit 3 and start 1 give 1 to 3; a limit of
     * zero throws ArithmeticException.
     */
    public static int nextRandom(int limit, int start) {
        return random.nextInt(100) % limit + start;
    }

    /**
     * name is a format pattern; with max 3 its placeholder receives a value from 1 to 3.
     */
    public static String formatRandom(String name, int max) {
        if (max > 1) {
            name = String.format(Locale.US, name, nextRandom(max, 1));
        }
        return name;
    }
}
