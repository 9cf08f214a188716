package app.analytics.util;

import android.content.Context;

import java.util.Calendar;
import java.util.Random;

public class TimeUtils {
    private static final Random random = new Random();

    /** Within a day of the first start (Bootstrap) or of the last upgrade. */
    public static boolean isJustInstalled(Context context) {
        long elapsed = System.currentTimeMillis() - StatsStore.getInstallTime();
        return elapsed >= 0 && elapsed < 24 * 3600 * 1000L;
    }

    /** In the last ten minutes before local midnight. */
    public static boolean isNearMidnight() {
        Calendar now = Calendar.getInstance();
        return now.get(Calendar.HOUR_OF_DAY) == 23 && now.get(Calendar.MINUTE) >= 50;
    }

    /** A delay of 2 to 7 seconds, so that devices don't all upload at the same moment. */
    public static long getUploadDelay() {
        return 2000L + random.nextInt(5000);
    }

    public static boolean isFirstHalfOfHour() {
        return Calendar.getInstance().get(Calendar.MINUTE) < 30;
    }
}
