/*
 * Reads the backup config as a little-endian FlatBuffers root table whose field 0 is a vector of
 * strings. getSegment returns the string at the given index, or null when the vector is absent;
 * callers must keep the index below the vector's length.
 */
package core.backup;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The optional backup config file: the addresses of the backup channel. */
public final class BackupConfig extends Table {
    public static BackupConfig getRootAs(ByteBuffer bb) {
        bb.order(ByteOrder.LITTLE_ENDIAN);
        BackupConfig config = new BackupConfig();
        config.__reset(bb.getInt(bb.position()) + bb.position(), bb);
        return config;
    }

    public String getSegment(int index) {
        int o = __offset(4);
        return o != 0 ? __string(__vector(o) + index * 4) : null;
    }
}
