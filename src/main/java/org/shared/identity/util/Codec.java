package org.shared.identity.util;

import java.nio.charset.StandardCharsets;

/** Holds the code's hidden strings; the bytes are kept as they are, not decoded. */
public class Codec {
    public static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
