package com.flat.builder;

import com.google.flatbuffers.FlatBufferBuilder;

/** FlatBuffers' builder, where a null string is written as an absent field (offset 0). */
public class FlatBuilder extends FlatBufferBuilder {
    public FlatBuilder() {
        super(256);
    }

    @Override
    public int createString(CharSequence s) {
        return s == null ? 0 : super.createString(s);
    }
}
