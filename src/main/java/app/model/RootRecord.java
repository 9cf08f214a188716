package app.model;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The root of every answer: result code, server name, message, flag and the nested record. */
public final class RootRecord extends Table {
    public static RootRecord getRootAs(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        RootRecord record = new RootRecord();
        record.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return record;
    }

    public int getCode() {
        int o = __offset(4);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public String getName() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getDescription() {
        int o = __offset(8);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public int getFlag() {
        int o = __offset(10);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    /** Reads the nested record into obj; null when the answer has none. */
    @SuppressWarnings("unchecked")
    public <T extends Table> T getNested(T obj) {
        int o = __offset(12);
        return o != 0 ? (T) __union(obj, o + bb_pos) : null;
    }
}
