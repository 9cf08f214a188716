package app.event;

import android.text.TextUtils;

/** Checks the app key uploads go out under. */
public class EventValidator {
    /** An app without a key of its own: nothing is uploaded for it. */
    public static boolean isFantasyApp(String appKey) {
        return TextUtils.isEmpty(appKey);
    }

    public static boolean isExcludedApp(String appKey) {
        return isFantasyApp(appKey);
    }
}
