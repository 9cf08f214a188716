/*
 * Views a FlatBuffers table holding two optional strings and a vector of tables of the same type,
 * so records nest as a tree. getItem follows the offset in each 4-byte vector slot to a new view
 * over the same buffer; its index must be below getItemCount.
 */
package core.record;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

/** A key, its value and the records under it. */
public final class RecordHeader extends Table {
    public void assign(int position, ByteBuffer bb) {
        __reset(position, bb);
    }

    public String getKey() {
        int o = __offset(4);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public String getValue() {
        int o = __offset(6);
        return o != 0 ? __string(o + bb_pos) : null;
    }

    public int getItemCount() {
        int o = __offset(8);
        return o != 0 ? __vector_len(o) : 0;
    }

    public RecordHeader getItem(int index) {
        int o = __offset(8);
        RecordHeader item = new RecordHeader();
        item.assign(__indirect(__vector(o) + index * 4), bb);
        return item;
    }
}
