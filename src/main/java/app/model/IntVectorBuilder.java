package app.model;

import com.flat.builder.FlatBuilder;

/** The profile request's items: a token and the vector of tag tables. */
public class IntVectorBuilder {
    public static int createIntVector(FlatBuilder builder, int[] offsets) {
        return builder.createVectorOfTables(offsets);
    }

    public static int buildTable(FlatBuilder builder, int token, int items) {
        builder.startTable(2);
        builder.addOffset(1, items, 0);
        builder.addOffset(0, token, 0);
        return builder.endTable();
    }
}
