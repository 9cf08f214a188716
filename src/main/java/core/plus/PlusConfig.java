/*
 * Reads the plus config from the root table of a little-endian FlatBuffers buffer: strings at
 * fields 0, 1 and 3 and an int at field 2. An absent string reads as null and an absent int as 0.
 */
package core.plus;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The optional plus config file: public key and the address pattern of the profile server. */
public final class PlusConfig extends Table {
    public static PlusConfig getRootAs(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        PlusConfig config = new PlusConfig();
        config.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return config;
    }

    public String getPublicKey() {
        return string(4);
    }

    public String getPrefix() {
        return string(6);
    }

    public int getRepeatCount() {
        int o = __offset(8);
        return o != 0 ? bb.getInt(o + bb_pos) : 0;
    }

    public String getSuffix() {
        return string(10);
    }

    /**
     * field is the vtable offset, 4 plus 2 per field index, so 6 is field 1 and 10 is field 3.
     */
    private String string(int field) {
        int o = __offset(field);
        return o != 0 ? __string(o + bb_pos) : null;
    }
}
