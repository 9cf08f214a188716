package app.analytics.util;

import android.content.Context;

import java.util.Random;

/** Lets a share of calls through, each call drawn on its own. */
public class SamplingUtils {
    private static final Random random = new Random();

    private static boolean sample(int percent) {
        return random.nextInt(100) < percent;
    }

    public static boolean isAllowedBy20(Context context) {
        return sample(20);
    }

    public static boolean isAllowedBy10(Context context) {
        return sample(10);
    }

    /** One call in n. */
    public static boolean shouldSample(int n) {
        return random.nextInt(n) == 0;
    }

    /** Half the events logged just before midnight go at once rather than the next day. */
    public static boolean isUploadNextDay() {
        return sample(50);
    }
}
