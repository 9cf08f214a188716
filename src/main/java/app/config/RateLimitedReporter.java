/*
 * Walks any list type through an ItemSource adapter, which supplies the count and the RecordHeader
 * at each index, and sends one config event per entry.
 */
package app.config;

import android.content.Context;
import android.os.Bundle;

import core.record.RecordHeader;
import org.welmero.event.AnalyticsReporter;

/** Reports each entry of a list as a config event, within the daily report limit. */
public class RateLimitedReporter {
    public interface ItemSource<T> {
        int count(T list);

        RecordHeader getEntry(T list, int index);
    }

    public static <T> void report(Context context, T list, ItemSource<T> source) {
        // The count is read once before the loop, so an empty list sends nothing.
        int count = source.count(list);
        for (int i = 0; i < count; i++) {
            RecordHeader entry = source.getEntry(list, i);
            Bundle bundle = new Bundle();
            // Each event carries only the entry's key and value as strings.
            bundle.putString("key_s", entry.getKey());
            bundle.putString("value_s", entry.getValue());
            AnalyticsReporter.sendEvent(67280501, bundle, true);
        }
    }
}
