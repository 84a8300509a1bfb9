package dev.fentenia.internal.codec.vorbis;

/// Stream of vorbis bits over a byte array.
///
/// Bits are read least significant first. A read past the end of the data
/// returns zero, moves the position to the end and sets the end-of-packet
/// flag.
final class VorbisBits {

    /// Bit stream.
    private final byte[] data;

    /// Offset from the beginning of the stream.
    private long position;

    /// Total size of the stream in bits.
    private final long totalBits;

    /// Whether the end of the stream has been reached.
    private boolean eop;

    /// Fills a new stream with bit data.
    ///
    ///  @param data packet bit stream
    VorbisBits(byte[] data) {
        this.data = data;
        totalBits = data.length * 8L;
    }

    /// Returns the end-of-packet flag.
    ///
    /// An important use is to detect failures in parsing header information.
    ///
    ///  @return end-of-packet flag
    boolean eop() {
        return eop;
    }

    /// Returns the number of bits left.
    ///
    ///  @return usable bits
    long remainingBits() {
        return totalBits - position;
    }

    /// Reads the desired number of bits.
    ///
    ///  @param n number of bits
    ///  @return read bits
    int read(int n) {
        if (n == 0) {
            return 0;
        }
        // A read that does not fit consumes nothing partially: it moves the position to the end
        // and returns 0.
        if (position + n > totalBits) {
            eop = true;
            position = totalBits;
            return 0;
        }

        long value = 0;
        int got = 0;
        while (got < n) {
            // Bits are taken least significant first. A byte 0xB4 at bit offset 2, taking 3 bits,
            // gives (0xB4 >>> 2) & 7 = 5.
            int index = (int) (position >>> 3);
            int offset = (int) (position & 7);
            int take = Math.min(8 - offset, n - got);
            // Values are assembled in a long so that 32-bit reads work. The int result of read(32)
            // is negative when the top bit is set.
            value |= (long) (((data[index] & 0xFF) >>> offset)
                    & ((1 << take) - 1)) << got;
            got += take;
            position += take;
        }
        return (int) value;
    }

    /// Reads a Vorbis flag bit.
    ///
    ///  @return flag
    boolean flag() {
        return read(1) == 1;
    }

    /// Reads bits without moving the stream position.
    ///
    ///  @param n number of bits (<= 32)
    ///  @return read bits
    int peek(int n) {
        long value = 0;
        long at = position;
        int got = 0;
        // Bits past the end read as zero. The end-of-packet flag is not set here.
        while (got < n && at < totalBits) {
            int index = (int) (at >>> 3);
            int offset = (int) (at & 7);
            int take = Math.min(8 - offset, n - got);
            value |= (long) (((data[index] & 0xFF) >>> offset)
                    & ((1 << take) - 1)) << got;
            got += take;
            at += take;
        }
        return (int) value;
    }

    /// Advances the stream position.
    ///
    ///  @param n bits to skip
    void skip(int n) {
        // Skipping past the end clamps the position and sets end-of-packet.
        position += n;
        if (position > totalBits) {
            position = totalBits;
            eop = true;
        }
    }

    /// Returns the number of bits that are needed to store number _x_ (that is,
    /// the length of its binary form without leading zeros).
    ///
    ///  @param x number
    ///  @return bits
    static int ilog(int x) {
        // ilog(0) = 0, ilog(1) = 1, ilog(7) = 3, ilog(8) = 4.
        return x <= 0 ? 0 : 32 - Integer.numberOfLeadingZeros(x);
    }
}
