package org.apache.io.streams.buffer;

import org.apache.commons.io.output.StringBuilderWriter;

/** Writer over a StringBuilder, as commons-io's StringBuilderWriter. */
public class b_2 extends StringBuilderWriter {
    public b_2(int capacity) {
        super(capacity);
    }
}
