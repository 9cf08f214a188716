package app.model;

import com.flat.builder.FlatBuilder;

/** Root of every request: device data, device header, referrer item, profile item and a time. */
public class LargeTableBuilder {
    public static int buildLargeTable(FlatBuilder builder, int data, int header, int referrer, int profile, long time) {
        builder.startTable(5);
        builder.addLong(4, time, 0L);
        builder.addOffset(3, profile, 0);
        builder.addOffset(2, referrer, 0);
        builder.addOffset(1, header, 0);
        builder.addOffset(0, data, 0);
        return builder.endTable();
    }
}
