/*
 * Reads one int from a little-endian FlatBuffers buffer. parse places the root table at the
 * buffer's position plus the offset stored there, and getValue returns field 0, or 0 when that
 * field is absent.
 */
package app.table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import com.google.flatbuffers.Table;

/** A config record holding one int (FlatBuffers table, field 0). */
public final class IntTable extends Table {
    public static IntTable parse(ByteBuffer buffer) {
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        IntTable table = new IntTable();
        table.__reset(buffer.getInt(buffer.position()) + buffer.position(), buffer);
        return table;
    }

    public int getValue() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }
}
