package app.model;

import com.flat.builder.FlatBuilder;

/** Table of one requested tag: its name and the time it was last asked for. */
public class SmallTableBuilder {
    public static int buildSmallTable(FlatBuilder builder, int name, long last) {
        builder.startTable(2);
        builder.addLong(1, last, 0L);
        builder.addOffset(0, name, 0);
        return builder.endTable();
    }
}
