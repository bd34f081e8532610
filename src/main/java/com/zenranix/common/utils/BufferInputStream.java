/*
 * Exposes a ByteBuffer as an InputStream that reads from the buffer's position up to its limit and
 * advances the position. close() only clears the buffer, resetting position to 0 and limit to
 * capacity.
 */
package com.zenranix.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 把bytebuffer包装成inputStream
 */
public class BufferInputStream extends InputStream {
    private ByteBuffer buf;

    public BufferInputStream(ByteBuffer buf) {
        this.buf = buf;
    }

    public void close() throws IOException {
        ((Buffer) buf).clear();
    }

    public int read(byte[] bytes, int off, int len) throws IOException {
        if (!buf.hasRemaining()) return -1;

        len = Math.min(buf.remaining(), len);
        buf.get(bytes, off, len);
        return len;
    }

    public int read() throws IOException {
        // Masking with 0xFF turns a byte such as -1 into 255, so data is never mistaken for the -1
        // end-of-stream value.
        return buf.hasRemaining() ? buf.get() & 0xFF : -1;
    }

    public int available() throws IOException {
        return buf.remaining();
    }
}
