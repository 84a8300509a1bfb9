package dev.fentenia.internal.codec.aac;

import dev.fentenia.internal.codec.BitReader;

import java.io.IOException;
import java.util.Arrays;

/** A prefix code over a codebook table, decoded through a binary tree built at once. */
final class Huffman {

    /** The scale factor codebook and the eleven spectral codebooks. */
    static final Huffman SCALE_FACTOR = new Huffman(AacCodebooks.SCALE_FACTOR, "scale factor");
    static final Huffman[] SPECTRAL = new Huffman[11];

    static {
        for (int i = 0; i < SPECTRAL.length; i++)
            SPECTRAL[i] = new Huffman(AacCodebooks.SPECTRAL[i], "spectral " + (i + 1));
    }

    /** Each row: a length in bits and a code, then the symbol fields of its codebook. */
    private final int[][] rows;
    /** Flat tree: {@code tree[2n + bit]} is a child, 0 if empty, -(row + 1) if a leaf. */
    private final int[] tree;
    /** The longest code length of the codebook, the bound of one reading. */
    private final int longest;

    /** Builds the code. A bad row or a code that is not a prefix code fails at once. */
    Huffman(int[][] rows, String name) {
        this.rows = rows;
        // Node 0 is the root, so 0 can mean an empty slot: no edge leads back to the root.
        int nodes = 1;
        // Two slots per node; the copy below trims the array to the nodes actually made.
        int[] t = new int[2 * (rows.length * 2 + 2)];
        int max = 0;
        for (int r = 0; r < rows.length; r++) {
            int length = rows[r][0];
            int code = rows[r][1];
            // Lengths of 1 to 24 keep the shift within an int; a code of 2^length or more would
            // have bits the walk never reads.
            if (length < 1 || length > 24 || code >= 1 << length)
                throw new IllegalStateException("Bad row " + r + " in the " + name + " codebook");
            max = Math.max(max, length);
            int node = 0;
            for (int bit = length - 1; bit >= 0; bit--) {
                // Codes are laid down from the top bit, the order the reader hands them out one by
                // one.
                int slot = 2 * node + ((code >> bit) & 1);
                if (bit == 0) {
                    // A taken slot at the last bit means two rows share a code or a longer code
                    // already passes here.
                    if (t[slot] != 0)
                        throw new IllegalStateException(
                                "The " + name + " codebook is not a prefix code (row " + r + ")");
                    t[slot] = -(r + 1);
                } else {
                    // Passing through a leaf means a shorter code is a prefix of this one.
                    if (t[slot] < 0)
                        throw new IllegalStateException(
                                "The " + name + " codebook is not a prefix code (row " + r + ")");
                    if (t[slot] == 0) {
                        t[slot] = nodes;
                        nodes++;
                    }
                    node = t[slot];
                }
            }
        }
        this.tree = Arrays.copyOf(t, 2 * nodes);
        this.longest = max;
    }

    /** Decodes one codeword: its codebook row. */
    int[] read(BitReader reader) throws IOException {
        int node = 0;
        // At most the longest length is read; a walk still on an inner node after that is an
        // invalid code.
        for (int i = 0; i < longest; i++) {
            int next = tree[2 * node + reader.read(1)];
            if (next < 0)
                return rows[-next - 1];
            // An empty slot: no codeword starts with these bits.
            if (next == 0)
                break;
            node = next;
        }
        throw new IOException("Invalid Huffman code in the AAC data.");
    }

    /** Whether the lengths form an exact prefix code: Kraft sum one. */
    boolean complete() {
        double sum = 0;
        for (int[] row : rows)
            sum += Math.pow(2, -row[0]);
        // A sum below one leaves bit patterns without a codeword, which read reports as invalid.
        return Math.abs(sum - 1) < 1e-12;
    }

    /** The number of codewords. */
    int size() {
        return rows.length;
    }
}
