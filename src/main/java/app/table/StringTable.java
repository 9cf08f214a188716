/*
 * Reads four optional strings from the root table of a little-endian FlatBuffers buffer. parse
 * finds the table from the root offset at the buffer's position, and each getter reads through
 * field, which returns null for an absent field.
 */
package app.table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.Table;

/** A config record holding four strings (FlatBuffers table, fields 0 to 3). */
public final class StringTable extends Table {
    public static StringTable parse(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        StringTable table = new StringTable();
        table.__reset(buffer.getInt(buffer.position()) + buffer.position(), buffer);
        return table;
    }

    private String field(int index) {
        // Vtable slots start at 4 and are 2 bytes apart, so index 0 reads slot 4 and index 3 reads
        // slot 10.
        int o = __offset(4 + 2 * index);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getName() {
        return field(0);
    }

    public String getTitle() {
        return field(1);
    }

    public String getDescription() {
        return field(2);
    }

    public String getUrl() {
        return field(3);
    }
}
