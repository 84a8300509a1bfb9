package dev.fentenia.internal.codec.vorbis;

import java.io.IOException;
import java.util.Arrays;

/**
 * One Vorbis codebook: Huffman codewords for its entries, plus the vector each
 * entry stands for when the book has a lookup table. Used by floor and residue
 * decoding.
 */
final class Codebook {

    /** Codewords up to this many bits are found in a direct lookup table, longer ones walk the tree. */
    private static final int FAST_BITS = 10;

    /** Cap on the sizes of the value and vector tables. */
    private static final long MAX_TABLE = 4_194_304;

    final int dimensions;
    final int entries;

    /** Every entry's vector written out contiguously, or null if the book has none. */
    final float[] vectors;

    /**
     * Indexed by the next FAST_BITS bits of the stream: length << 24 | entry for a
     * short codeword, or -1 when the codeword is longer.
     */
    private final int[] fast = new int[1 << FAST_BITS];

    /**
     * The decoding tree: per node, the child for a 0 bit and for a 1 bit. A negative
     * value is a leaf holding ~entry, 0 is an unused branch.
     */
    private final int[] zero;
    private final int[] one;

    /**
     * Reads one codebook from the setup packet.
     *
     * @throws IOException if the book is damaged
     */
    Codebook(VorbisBits in) throws IOException {
        if (in.read(24) != 0x564342) // "BCV"
            throw new IOException("This Vorbis file has a damaged codebook.");
        dimensions = in.read(16);
        entries = in.read(24);
        if (dimensions == 0 || entries == 0)
            throw new IOException("This Vorbis file has an empty codebook.");
        int[] lengths = new int[entries];
        if (in.flag()) { // ordered: counted runs of one length each
            int entry = 0;
            // Lengths are stored minus one, so a run starts between 1 and 32.
            int length = in.read(5) + 1;
            while (entry < entries) {
                // The count field is just wide enough for the entries still without a length.
                int count = in.read(VorbisBits.ilog(entries - entry));
                // Codewords are held left-aligned in 32 bits, so no length may pass 32.
                if (length > 32 || entry + count > entries || in.eop())
                    throw new IOException("This Vorbis file has a damaged codebook.");
                while (count-- > 0) lengths[entry++] = length;
                length++;
            }
        } else {
            boolean sparse = in.flag();
            for (int i = 0; i < entries; i++) {
                if (sparse && !in.flag()) lengths[i] = 0; // "unused": never a leaf
                else lengths[i] = in.read(5) + 1;
            }
        }
        // Codewords are assigned in entry order: each entry takes the free code of
        // the longest length not above its own and frees the siblings below it.
        long[] codes = new long[entries];
        // Per length, the next free codeword of that length, left-aligned in 32 bits; 0 means none
        // is free.
        long[] available = new long[33];
        int first = -1;
        for (int i = 0; i < entries; i++)
            if (lengths[i] > 0) {
                first = i;
                break;
            }
        if (first < 0)
            throw new IOException("This Vorbis file has a codebook that codes nothing.");
        // The first used entry takes the all-zero code of its length, freeing the 1-branch at
        // every shorter length, e.g. a first length of 2 frees 0x80000000 at length 1 and
        // 0x40000000 at length 2.
        for (int i = 1; i <= lengths[first]; i++) available[i] = 1L << (32 - i);
        for (int i = first + 1; i < entries; i++) {
            int z = lengths[i];
            if (z == 0) continue;
            // Find the longest length not above this entry's own that still has a free code.
            for (; z > 0 && available[z] == 0; z--) {
            }
            if (z == 0)
                throw new IOException("This Vorbis file has a codebook with too many codewords.");
            long code = available[z];
            available[z] = 0;
            codes[i] = code;
            // Taking a shorter code frees the 1-branch at each longer length on the way down to
            // this entry's length.
            for (int y = lengths[i]; y > z; y--)
                available[y] = code + (1L << (32 - y));
        }
        // A full tree of n leaves has n - 1 inner nodes; each branch left unused adds one more,
        // and at most 32 are left: one per length, the codes still in available.
        var zeroChild = new int[entries + 32];
        var oneChild = new int[entries + 32];
        // Node 0 is the root, so a child value of 0 can mark an unused branch.
        int nodes = 1;
        Arrays.fill(fast, -1);
        for (int i = 0; i < entries; i++) {
            int length = lengths[i];
            if (length == 0) continue;
            int node = 0;
            for (int bit = 0; bit < length; bit++) {
                // The codeword's highest bit is branched on first.
                boolean right = (codes[i] >>> (31 - bit) & 1) != 0;
                var child = right ? oneChild : zeroChild;
                if (bit == length - 1) {
                    // Leaves are stored complemented so that entry 0 is negative too.
                    child[node] = ~i;
                } else {
                    if (child[node] == 0) child[node] = nodes++;
                    else if (child[node] < 0)
                        throw new IOException("This Vorbis file has a damaged codebook.");
                    node = child[node];
                }
            }
            if (length <= FAST_BITS) {
                int code = (int) (codes[i] >>> (32 - length));
                // The stream is read lowest bit first, so the table is indexed by the reversed
                // codeword; e.g. length 3 code 110 is index 3 and fills 3, 11, 19 and so on up to
                // 1023.
                int reversed = Integer.reverse(code) >>> (32 - length);
                for (int fill = reversed; fill < fast.length; fill += 1 << length)
                    fast[fill] = length << 24 | i;
            }
        }
        zero = zeroChild;
        one = oneChild;
        // Lookup type 0 has no vectors; types 1 and 2 carry a value table.
        int kind = in.read(4);
        if (kind == 0) {
            vectors = null;
        } else if (kind == 1 || kind == 2) {
            float minimum = unpack(in.read(32));
            float delta = unpack(in.read(32));
            int valueBits = in.read(4) + 1;
            boolean sequence = in.flag();
            long values = kind == 1 ? lookup1Values(entries, dimensions)
                                    : (long) entries * dimensions;
            // a damaged packet must not allocate huge tables
            if (values > MAX_TABLE || (long) entries * dimensions > MAX_TABLE)
                throw new IOException("This Vorbis file has a codebook that is too large.");
            var multiplicands = new int[(int) values];
            for (int i = 0; i < multiplicands.length; i++) multiplicands[i] = in.read(valueBits);
            if (in.eop()) throw new IOException("This Vorbis file has a damaged codebook.");
            vectors = new float[entries * dimensions];
            for (int e = 0; e < entries; e++) {
                float last = 0;
                int divisor = 1;
                for (int d = 0; d < dimensions; d++) {
                    // Type 1 takes digit d of the entry number in base values, e.g. with 3 values
                    // entry 5 uses 2 then 1.
                    int offset = kind == 1 ? (e / divisor) % multiplicands.length
                                           : e * dimensions + d;
                    float v = multiplicands[offset] * delta + minimum + last;
                    vectors[e * dimensions + d] = v;
                    // In sequence books each value adds the one before it in the same vector.
                    if (sequence) last = v;
                    if (kind == 1) divisor *= multiplicands.length;
                }
            }
        } else {
            throw new IOException("This Vorbis file has a codebook of an unknown kind.");
        }
        if (in.eop())
            throw new IOException("This Vorbis file has a damaged codebook.");
    }

    /**
     * The packed 32 bit float of codebooks: 21 bits of mantissa, 10 bits of exponent
     * biased by 788, and a sign bit on top.
     */
    private static float unpack(int bits) {
        double mantissa = bits & 0x1fffff;
        int exponent = (bits & 0x7fe00000) >>> 21;
        // E.g. mantissa 1 with exponent field 788 unpacks to 1.0.
        double value = mantissa * Math.pow(2, exponent - 788);
        return (float) (bits < 0 ? -value : value);
    }

    /**
     * The value count of a lookup type 1 table: the largest number whose
     * dimensions-th power does not exceed the entry count.
     */
    private static int lookup1Values(int entries, int dimensions) {
        // E.g. 81 entries in 4 dimensions give 3 values; the loops fix a floating-point root
        // landing one off.
        int v = (int) Math.floor(Math.pow(entries, 1.0 / dimensions));
        while (power(v + 1, dimensions) <= entries) v++; // correct floating-point rounding
        while (v > 1 && power(v, dimensions) > entries) v--;
        return v;
    }

    /** base to the given exponent, or Long.MAX_VALUE once it passes Integer.MAX_VALUE. */
    private static long power(long base, int exponent) {
        long result = 1;
        for (int i = 0; i < exponent; i++) {
            result *= base;
            // The early return keeps the product from overflowing a long.
            if (result > Integer.MAX_VALUE) return Long.MAX_VALUE;
        }
        return result;
    }

    /**
     * The next entry index, or -1 if the packet runs out in the middle of a codeword
     * or the bits lead to an unused code.
     */
    int decode(VorbisBits in) {
        // The lookup may see bits past the packet's end; the eop check after the skip catches a
        // codeword longer than what is left.
        int hit = fast[in.peek(FAST_BITS)];
        if (hit >= 0) { // short codeword found in the table
            in.skip(hit >>> 24);
            return in.eop() ? -1 : hit & 0xffffff;
        }
        int node = 0;
        while (!in.eop()) {
            int next = in.read(1) == 0 ? zero[node] : one[node];
            // A leaf reached exactly as the packet runs out still counts as cut off.
            if (next < 0) return in.eop() ? -1 : ~next;
            if (next == 0) return -1; // a hole in the codeword space
            node = next;
        }
        return -1;
    }
}
