package dev.fentenia.internal.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A buffered, seekable byte reader over a {@link ByteSource}, shared by the local-file
 * decoders: a plain "read bytes and numbers at a position" over a file of any size, reading
 * the source a window at a time rather than per byte.
 */
final class SourceInput extends InputStream {

    private final ByteSource source;
    private final long length;
    private final byte[] buffer;
    private long bufferStart;
    private int bufferLength;
    /** The logical read position, which may sit anywhere, buffered or not. */
    private long position;

    SourceInput(ByteSource source, long start) throws IOException {
        this(source, start, 32 * 1024);
    }

    SourceInput(ByteSource source, long start, int bufferSize) throws IOException {
        this.source = source;
        // The length is taken once, so any growth of the source afterwards is not seen.
        this.length = source.length();
        this.buffer = new byte[bufferSize];
        // With bufferLength at 0, the first read always fills.
        this.position = bufferStart = start;
    }

    long position() { return position; }

    long length() { return length; }

    long remaining() { return Math.max(0, length - position); }

    /** Seeks to an absolute position; a read past the end then simply returns nothing. */
    void seek(long newPosition) { position = Math.max(0, newPosition); }

    @Override
    public int read() throws IOException {
        if (!fill()) return -1;
        // fill has ensured that position lies inside the window.
        return buffer[(int) (position++ - bufferStart)] & 0xFF;
    }

    @Override
    public int read(byte[] target, int offset, int count) throws IOException {
        if (count == 0) return 0;
        if (!fill()) return -1;
        // Returns at most what the current window holds, so reads can be short; readFully loops
        // over them.
        int available = (int) (bufferStart + bufferLength - position);
        int n = Math.min(count, available);
        System.arraycopy(buffer, (int) (position - bufferStart), target, offset, n);
        position += n;
        return n;
    }

    /**
     * Ensures the byte at {@code position} is buffered, refilling from the source when it is
     * not; {@code false} at the end of the source.
     */
    private boolean fill() throws IOException {
        if (position >= bufferStart && position < bufferStart + bufferLength) return true;
        if (position >= length) return false;
        // A window always starts at the position being read, so a backward seek outside it reads
        // the source again.
        bufferStart = position;
        bufferLength = 0; // a failed fill must not leave the last window readable as a hit
        int n = source.read(position, buffer, 0, buffer.length);
        if (n <= 0) return false; // defensive: no progress is not a fill
        bufferLength = n;
        return true;
    }

    /** The next byte without consuming it, or {@code -1} at the end. */
    int peek() throws IOException {
        return fill() ? buffer[(int) (position - bufferStart)] & 0xFF : -1;
    }

    /** Reads exactly {@code target.length} bytes, or fails if the source ends first. */
    void readFully(byte[] target) throws IOException {
        readFully(target, 0, target.length);
    }

    void readFully(byte[] target, int offset, int count) throws IOException {
        while (count > 0) {
            int n = read(target, offset, count);
            if (n < 0) throw new EOFException("The file ends before its data does.");
            offset += n;
            count -= n;
        }
    }

    /** The next {@code count} bytes, or fails if the source ends first. */
    byte[] readBytes(int count) throws IOException {
        // Checked up front, so no bytes are consumed and nothing is allocated for an impossible
        // count.
        if (count < 0 || count > remaining()) {
            throw new EOFException("The file ends before its data does.");
        }
        byte[] bytes = new byte[count];
        readFully(bytes);
        return bytes;
    }

    int u8() throws IOException {
        int b = read();
        if (b < 0) throw new EOFException("The file ends before its data does.");
        return b;
    }

    int u16le() throws IOException {
        // Java evaluates the left operand first, so the low byte is read first: 34 12 gives
        // 0x1234.
        return u8() | (u8() << 8);
    }

    long u32le() throws IOException {
        return u16le() & 0xFFFFFFFFL | ((long) u16le() << 16);
    }

    int u16be() throws IOException {
        return (u8() << 8) | u8();
    }

    long u32be() throws IOException {
        // Big-endian: 12 34 56 78 gives 0x12345678.
        return ((long) u16be() << 16) | u16be();
    }

    /** A four-byte code, read as ISO-8859-1 (what chunk ids, tags, and capture patterns are). */
    String fourCc() throws IOException {
        return new String(readBytes(4), StandardCharsets.ISO_8859_1);
    }

    @Override
    public long skip(long n) {
        // Clamped to what remains and never negative; the source itself is not read.
        long moved = Math.max(0, Math.min(n, remaining()));
        position += moved;
        return moved;
    }
}
