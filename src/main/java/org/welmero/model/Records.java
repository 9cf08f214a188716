/*
 * Holds ReferrerRecord, an immutable value object for one offered app update: which build it is,
 * where and how large its file is, how to present it, and its timing, display count and priority.
 */
package org.welmero.model;

/** Records of the update module. */
public class Records {
    /** An app update offered by the server. */
    public static class ReferrerRecord {
        /**
         * The whole record is what Downloader.download receives, so every field here is available
         * to the app's downloader.
         */
        public final String packageName;
        public final String versionName;
        public final int versionCode;
        public final String downloadUrl;
        public final long fileSize;
        public final String md5;
        public final String title;
        public final String description;
        public final String iconUrl;
        public final int updateType;
        public final boolean forceUpdate;
        public final int networkType;
        public final long startTime;
        public final long endTime;
        public final long interval;
        public final int maxShowCount;
        public final String channel;
        public final String extra;
        public final String signature;
        public final int priority;

        /**
         * Every field is final and set only here. The twenty parameters follow field order, so
         * swapping two of the same type, such as startTime and endTime or title and description,
         * still compiles and silently stores the wrong value.
         */
        public ReferrerRecord(String packageName, String versionName, int versionCode, String downloadUrl,
                              long fileSize, String md5, String title, String description, String iconUrl,
                              int updateType, boolean forceUpdate, int networkType, long startTime, long endTime,
                              long interval, int maxShowCount, String channel, String extra, String signature,
                              int priority) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.downloadUrl = downloadUrl;
            this.fileSize = fileSize;
            this.md5 = md5;
            this.title = title;
            this.description = description;
            this.iconUrl = iconUrl;
            this.updateType = updateType;
            this.forceUpdate = forceUpdate;
            this.networkType = networkType;
            this.startTime = startTime;
            this.endTime = endTime;
            this.interval = interval;
            this.maxShowCount = maxShowCount;
            this.channel = channel;
            this.extra = extra;
            this.signature = signature;
            this.priority = priority;
        }
    }
}
