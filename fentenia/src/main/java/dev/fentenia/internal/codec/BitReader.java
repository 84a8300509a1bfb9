package dev.fentenia.internal.codec;

import java.io.IOException;

/**
 * Reads values that do not start or end on byte boundaries.
 *
 * <p>Lossy audio codecs put their headers, scale factors and entropy coded symbols in bits
 * rather than bytes. Bits are read from the most significant bit of the first byte.
 */
public final class BitReader {

    private final byte[] data;
    private final int end;
    private int position;

    /** Reads the whole array. */
    public BitReader(byte[] bytes) {
        this(bytes, 0, bytes.length);
    }

    /** Reads {@code length} bytes starting at {@code offset}. */
    public BitReader(byte[] bytes, int offset, int length) {
        data = bytes;
        // Positions count bits from the start of the array, not from offset, so position()
        // includes offset * 8.
        position = offset * 8;
        end = (offset + length) * 8;
    }

    /** The position measured in bits from the start. */
    public int position() {
        return position;
    }

    /** The number of bits still left before the end of the data. */
    public int bitsLeft() {
        return end - position;
    }

    /** Reads {@code count} bits, 32 or fewer, as an unsigned value. */
    public int read(int count) throws IOException {
        if (count == 0) return 0;
        if (count < 0 || count > 32)
            throw new IllegalArgumentException("bit count " + count);
        if (position + count > end)
            throw new IOException("Read past the end of the data.");

        // Accumulated in a long so a 32-bit read keeps every bit while shifting. The cast back
        // makes a 32-bit value with its top bit set negative.
        long value = 0;
        int left = count;
        while (left > 0) {
            int at = position >>> 3;
            int offset = position & 7;
            int take = Math.min(left, 8 - offset);
            // Takes the bits left in the current byte, at most left. At bit offset 3 with 4 bits
            // wanted, the byte is shifted right by 1 and masked with 0xf.
            int bits = (data[at] & 0xff) >>> (8 - offset - take) & ((1 << take) - 1);
            value = (value << take) | bits;
            position += take;
            left -= take;
        }
        return (int) value;
    }

    /** Reads one bit as a boolean. */
    public boolean readBit() throws IOException {
        return read(1) != 0;
    }

    /** Returns {@code count} bits without moving. Past the end reads as zero. */
    public int peek(int count) {
        long value = 0;
        // Unlike read, peek neither checks count nor throws. Only the last 32 of count bits
        // survive the cast.
        for (int i = 0; i < count; i++) {
            int at = position + i;
            int bit = at < end ? (data[at >>> 3] >>> (7 - (at & 7))) & 1 : 0;
            value = (value << 1) | bit;
        }
        return (int) value;
    }

    /** Skips the given number of bits. */
    public void skip(int count) throws IOException {
        // A negative count is refused, so the position never moves backwards.
        if (count < 0 || position + count > end)
            throw new IOException("Skip past the end of the data.");
        position += count;
    }

    /** Moves to the next byte boundary. */
    public void align() {
        // Rounds up to a multiple of 8: 13 becomes 16, 16 stays 16. The result never passes end,
        // since end is always a byte boundary.
        position = (position + 7) & ~7;
    }
}
