package org.bridevo.io;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.toolkit.identity.util.ResourceStreams;

/** Reads a whole data file into a buffer; null when it is missing or unreadable. */
public class FileLoader {
    public static ByteBuffer readFile(Context context, String name) {
        InputStream stream = null;
        try {
            stream = ResourceStreams.open(context, name);
            return ByteBuffer.wrap(org.apache.a.a.IOUtils.toByteArray(stream));
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            org.apache.a.a.IOUtils.closeQuietly(stream);
        }
    }
}
