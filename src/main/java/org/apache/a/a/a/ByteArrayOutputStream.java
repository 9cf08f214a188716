/*
 * An in-memory output stream that keeps written bytes in a list of arrays rather than one resized
 * array, so growing never copies earlier data. Each write fills currentBuffer at position count
 * minus filledBufferSum. When that array is full, needNewBuffer moves on to a later array that is
 * already allocated or appends a new one. toByteArray joins the arrays up to count into one
 * result. Writes and toByteArray hold the instance lock, and close does nothing, so writing after
 * close still works.
 */
package org.apache.a.a.a;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class ByteArrayOutputStream extends OutputStream {

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /**
     * Chunks in the order they were filled; currentBufferIndex is the index of the current chunk
     * currentBuffer, and filledBufferSum is how many bytes come before it.
     */
    private final List<byte[]> buffers;
    private int currentBufferIndex;
    private byte[] currentBuffer;

    private int filledBufferSum;

    /**
     * count is the total number of bytes written.
     */
    private int count;
    private boolean reuseBuffers;

    public ByteArrayOutputStream() {
        this(1024);
    }

    /**
     * size becomes the length of the first chunk. Zero is accepted, and the first write then
     * allocates a chunk of at least 1 byte.
     */
    public ByteArrayOutputStream(final int size) {
        this.buffers = new ArrayList<>();
        this.reuseBuffers = true;
        if (size < 0) {
            throw new IllegalArgumentException("Negative initial size: "
                    + size);
        }

        // needNewBuffer changes shared fields, which every other caller changes only under this
        // lock.
        synchronized (this) {
            needNewBuffer(size);
        }
    }

    private void needNewBuffer(final int minimumSize) {
        // A later chunk that is already allocated is reused before a new one is created.
        if (currentBufferIndex < buffers.size() - 1) {
            filledBufferSum += currentBuffer.length;
            currentBufferIndex++;
            currentBuffer = buffers.get(currentBufferIndex);
        } else {
            final int newSize;
            // Only the first call, from the constructor, takes minimumSize exactly.
            if (currentBuffer == null) {
                newSize = minimumSize;
                filledBufferSum = 0;
            } else {
                // The new chunk is at least double the last one, or large enough for the whole
                // requested total. For example, a full 1024-byte first chunk followed by a
                // 5000-byte write at count 0 gives max(2048, 5000 - 0) = 5000.
                newSize = Math.max(
                        currentBuffer.length << 1,
                        minimumSize - filledBufferSum);
                filledBufferSum += currentBuffer.length;
            }
            currentBufferIndex++;
            currentBuffer = new byte[newSize];
            buffers.add(currentBuffer);
        }
    }

    public synchronized byte[] toByteArray() {
        int remaining = count;
        // An empty stream returns a shared zero-length array instead of allocating a new one.
        if (remaining == 0) {
            return EMPTY_BYTE_ARRAY;
        }
        final byte[] newBuf = new byte[remaining];
        int pos = 0;
        for (byte[] buf : buffers) {
            // The last chunk may be only partly filled, so the copy stops at count. For example,
            // chunks of 1024 and 2048 with count 1500 copy 1024 bytes and then 476.
            final int c = Math.min(buf.length, remaining);
            System.arraycopy(buf, 0, newBuf, pos, c);
            pos += c;
            remaining -= c;
            if (remaining == 0) {
                break;
            }
        }
        return newBuf;
    }

    @Override
    public void close() {
        // nop
    }

    @Deprecated
    @Override
    public String toString() {
        // Decodes with the platform default charset, so the text can differ from one device to
        // another.
        return new String(toByteArray(), Charset.defaultCharset());
    }

    @Override
    public synchronized void write(final int b) {
        // The position inside the current chunk equals the total written minus the bytes in
        // earlier chunks. When it equals the chunk length, the chunk is full.
        int inBufferPos = count - filledBufferSum;
        if (inBufferPos == currentBuffer.length) {
            needNewBuffer(count + 1);
            inBufferPos = 0;
        }
        currentBuffer[inBufferPos] = (byte) b;
        count++;
    }

    @Override
    public void write(final byte[] b, final int off, final int len) {
        // off + len < 0 catches int overflow of the sum. Bad bounds are rejected before the lock
        // is taken.
        if (off < 0
                || off > b.length
                || len < 0
                || off + len > b.length
                || off + len < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return;
        }
        synchronized (this) {
            final int newcount = count + len;
            int remaining = len;
            int inBufferPos = count - filledBufferSum;
            while (remaining > 0) {
                final int part = Math.min(remaining, currentBuffer.length - inBufferPos);
                // off + len - remaining is the number of source bytes already copied, so each part
                // continues where the last one stopped.
                System.arraycopy(b, off + len - remaining, currentBuffer, inBufferPos, part);
                remaining -= part;
                // A new chunk is requested only while data remains, so a chunk that is filled
                // exactly is left for the next write to detect.
                if (remaining > 0) {
                    needNewBuffer(newcount);
                    inBufferPos = 0;
                }
            }
            // count changes only after every part has been copied, so the position calculation
            // stays fixed during the loop.
            count = newcount;
        }
    }
}
