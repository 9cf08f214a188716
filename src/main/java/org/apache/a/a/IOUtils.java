/*
 * Static byte-stream helpers for InputStream and OutputStream. Every copy path ends in the buffer
 * loop of copyLarge(input, output, buffer). copyLarge(input, output) supplies a 4096-byte buffer
 * through copy(input, output, bufferSize), and copy(input, output) narrows the long total to an
 * int. read loops until it has the requested count or reaches end of stream, and readFully turns a
 * short read into an EOFException. toByteArray collects a stream into the chunked
 * ByteArrayOutputStream, and each closeQuietly overload passes its argument to the Closeable
 * version, which skips null and swallows IOException.
 */
package org.apache.a.a;

import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.io.output.StringBuilderWriter;

/**
 * Static stream helpers: copying, exact-length reads and quiet closing.
 */
public class IOUtils {
    /**
     * file separate char mark
     */
    public static final char DIR_SEPARATOR = File.separatorChar;

    /**
     * Line separate.
     */
    public static final String LINE_SEPARATOR;

    static {
        // The separator is taken from what PrintWriter.println writes into an in-memory writer, so
        // it matches this platform's line ending, such as a newline alone or a carriage return
        // plus newline.
        final StringBuilderWriter stringBuilderWriter = new StringBuilderWriter(4);
        final PrintWriter printWriter = new PrintWriter(stringBuilderWriter);
        printWriter.println();
        LINE_SEPARATOR = stringBuilderWriter.toString();
        printWriter.close();
    }

    public static int copy(final InputStream input, final OutputStream output)
            throws IOException {
        final long count = copyLarge(input, output);

        // A total past Integer.MAX_VALUE does not fit in an int, so -1 is returned. All the bytes
        // have still been copied by then.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }

        return (int) count;
    }

    public static int read(final InputStream input, final byte[] buffer,
                        final int offset, final int length) throws IOException {
        // A zero length skips the loop and returns 0 without reading from the stream.
        if (length < 0) {
            throw new IllegalArgumentException("Length must not be negative: " + length);
        }
        int remaining = length;

        while (remaining > 0) {
            // location counts the bytes already stored, so each read continues right after them.
            // For example, with length 10 and a first read of 4, the next read starts at offset+4
            // and asks for 6.
            final int location = length - remaining;
            final int count = input.read(buffer, offset + location, remaining);
            // End of stream stops the loop early, so the result is less than length. readFully
            // reports that case as an error.
            if (-1 == count) { // EOF
                break;
            }
            remaining -= count;
        }
        return length - remaining;
    }

    public static long copy(final InputStream input, final OutputStream output,
                         int bufferSize) throws IOException {
        return copyLarge(input, output, new byte[bufferSize]);
    }

    public static long copyLarge(final InputStream input, final OutputStream output,
                         byte[] buffer) throws IOException {
        long count = 0;
        int n;

        // Each chunk of n bytes is written before the next read, and the running total counts
        // every byte written.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (final IOException ioe) {
            // ignore
        }
    }

    public static void closeQuietly(final InputStream input) {
        closeQuietly((Closeable) input);
    }

    public static void readFully(final InputStream input, final byte[] buffer)
            throws IOException {
        readFully(input, buffer, 0, buffer.length);
    }

    public static void closeQuietly(final OutputStream output) {
        closeQuietly((Closeable) output);
    }

    public static long copyLarge(final InputStream input, final OutputStream output)
            throws IOException {
        // Default 4096-byte buffer, allocated fresh on each call.
        return copy(input, output, 1024 * 4);
    }

    public static void readFully(final InputStream input, final byte[] buffer,
                         final int offset, final int length) throws IOException {
        final int actual = read(input, buffer, offset, length);
        // For example, asking for 8 bytes and getting 5 throws "Length to read: 8 actual: 5". The
        // 5 bytes already read stay in the buffer.
        if (actual != length) {
            throw new EOFException("Length to read: " + length
                    + " actual: " + actual);
        }
    }

    public static byte[] toByteArray(final InputStream input) throws IOException {
        // The chunked stream grows without copying earlier data. The int returned by copy is
        // ignored here, so the -1 overflow signal has no effect on the result.
        final org.apache.a.a.a.ByteArrayOutputStream output = new org.apache.a.a.a.ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }
}
