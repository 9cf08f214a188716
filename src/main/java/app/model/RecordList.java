/*
 * Reads a FlatBuffers table whose first field is a vector of offsets to RecordHeader tables.
 */
package app.model;

import com.google.flatbuffers.Table;

import core.record.RecordHeader;

/** A list of records. */
public final class RecordList extends Table {
    public int getLength() {
        int o = __offset(4);
        // A table without the vector reads as length 0.
        return o != 0 ? __vector_len(o) : 0;
    }

    public RecordHeader getHeader(int index) {
        int o = __offset(4);
        RecordHeader header = new RecordHeader();
        // Each vector slot is a 4-byte offset, so callers keep the index below getLength().
        header.assign(__indirect(__vector(o) + index * 4), bb);
        return header;
    }
}
