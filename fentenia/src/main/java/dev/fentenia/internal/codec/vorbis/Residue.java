package dev.fentenia.internal.codec.vorbis;

import java.io.IOException;

/// Residue decoding for vector quantisation in Vorbis.
///
/// Three types are defined. Types 0 and 1 decode a separate vector for each
/// channel; type 0 interleaves the values of a codeword across a partition,
/// type 1 stores them in sequence. Type 2 decodes the channels as a single
/// interleaved vector.
final class Residue {

    /// Type of this residue.
    final int type;

    /// Where the residue begins, relative to the channel.
    private final int begin;

    /// Where the residue ends, relative to the channel.
    private final int end;

    /// Size of a single partition in a residue vector.
    private final int partitionSize;

    /// Number of different classification patterns.
    private final int classifications;

    /// Number of the codebook used for coding the partition classifications.
    private final int classBook;

    /// The specific books used for the different possible cascades and passes.
    private final int[][] books;

    /// The codebooks used by this residue.
    private final Codebook[] codebooks;

    /// Reads residue information from a stream.
    ///
    ///  @param type residue type
    ///  @param in bit stream
    ///  @param codebooks codebooks of the Vorbis stream
    ///  @throws IOException if the residue is damaged
    Residue(int type, VorbisBits in, Codebook[] codebooks) throws IOException {
        this.type = type;
        this.codebooks = codebooks;

        begin = in.read(24);
        end = in.read(24);
        // The stored value is one less than the size, so the size is at least 1 and the division
        // in decode never divides by zero.
        partitionSize = in.read(24) + 1;
        classifications = in.read(6) + 1;
        classBook = in.read(8);
        if (classBook >= codebooks.length) {
            throw new IOException("This Vorbis file has a damaged residue.");
        }

        int[] cascade = new int[classifications];
        for (int i = 0; i < classifications; i++) {
            int low = in.read(3);
            int high = in.flag() ? in.read(5) : 0;
            // The low three bits are always present and the high five only when flagged. Low 5
            // with high 1 gives 13, which selects passes 0, 2 and 3.
            cascade[i] = high * 8 + low;
        }
        books = new int[classifications][8];
        for (int i = 0; i < classifications; i++) {
            for (int j = 0; j < 8; j++) {
                // A clear bit gives -1, meaning no book for that pass. -1 passes the range check
                // and is skipped by the vector check.
                books[i][j] = (cascade[i] & 1 << j) != 0 ? in.read(8) : -1;
                if (books[i][j] >= codebooks.length) {
                    throw new IOException("This Vorbis file has a damaged residue.");
                }
                if (books[i][j] >= 0
                        && codebooks[books[i][j]].vectors == null) {
                    throw new IOException("This Vorbis file has a residue that"
                            + " uses a book with no vectors.");
                }
            }
        }
        // Reads past the end return zero instead of failing, so a single end-of-packet check
        // covers every field above.
        if (in.eop()) {
            throw new IOException("This Vorbis file has a damaged residue.");
        }

        // This bounds the extra room that decode reserves in its class table.
        if (codebooks[classBook].dimensions > 64) {
            throw new IOException("This Vorbis file has a damaged residue.");
        }
    }

    /// Converts the residue into vectors.
    ///
    ///  @param in bit stream
    ///  @param vectors vector per channel
    ///  @param skip `true` for those channels that should be skipped
    ///  @param size maximum length of a vector
    void decode(VorbisBits in, float[][] vectors, boolean[] skip, int size) {
        int count = vectors.length;
        // Both limits are clamped to the vector size. For type 2 that size is all channels
        // together.
        int limitEnd = Math.min(end, size);
        int limitBegin = Math.min(begin, size);
        int toRead = limitEnd - limitBegin;
        if (toRead <= 0) {
            return;
        }

        // Residues are no-ops only if all vectors are skipped.
        boolean any = false;
        // If every vector is skipped, no bits are consumed.
        for (int i = 0; i < count; i++) {
            any |= !skip[i];
        }
        if (!any) {
            return;
        }

        // The values are coded in eight passes; the partition classes are
        // read during the first pass and reused by the later ones.
        Codebook classes = codebooks[classBook];
        int classWords = classes.dimensions;
        // Samples after the last whole partition are never decoded. For toRead 100 and size 32
        // there are 3 partitions, and 4 samples are left out.
        int partitions = toRead / partitionSize;
        if (partitions == 0) {
            return;
        }
        // One class codeword fills classWords entries even past the last partition, so the row
        // needs that many spare slots.
        int[][] classOf = new int[count][partitions + classWords];
        for (int pass = 0; pass < 8; pass++) {
            int partition = 0;
            while (partition < partitions) {

                // Read partition classes during the first pass.
                if (pass == 0) {
                    for (int j = 0; j < count; j++) {
                        if (!skip[j]) {
                            int temp = classes.decode(in);
                            // A negative entry ends the whole residue. Values already added stay
                            // in the vectors.
                            if (temp < 0) {
                                return;
                            }
                            // The codeword is split into base-classifications digits, most
                            // significant first. With 3 classes, 2 words and temp 7, the classes
                            // are 2 then 1.
                            for (int i = classWords - 1; i >= 0; i--) {
                                classOf[j][i + partition] =
                                        temp % classifications;
                                temp /= classifications;
                            }
                        }
                    }
                }

                // Read the values for each partition number for this channel.
                for (int i = 0; i < classWords && partition < partitions;
                        i++, partition++) {
                    for (int j = 0; j < count; j++) {
                        if (!skip[j]) {
                            // Classes are stored by absolute partition, so later passes can reuse
                            // them.
                            int book = books[classOf[j][partition]][pass];
                            if (book >= 0) {
                                if (!partition(in, codebooks[book], vectors[j],
                                        limitBegin + partition * partitionSize)) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } // for passes
    }

    /// Decodes one residue partition.
    ///
    ///  @param in bit stream
    ///  @param book codebook to decode vectors with
    ///  @param v vector to decode into
    ///  @param offset offset of the residue partition in a vector
    ///  @return `true` if more partitions can be decoded
    private boolean partition(VorbisBits in, Codebook book, float[] v,
            int offset) {
        int dimensions = book.dimensions;
        float[] table = book.vectors;

        if (type == 0) {
            // Type 0 spreads each codeword across the partition. A partition of 8 with a
            // 2-dimensional book has step 4, so entry k adds to slots k and k + 4.
            int step = partitionSize / dimensions;
            for (int k = 0; k < step; k++) {
                int entry = book.decode(in);
                if (entry < 0) {
                    return false;
                }
                int at = entry * dimensions;
                for (int d = 0; d < dimensions; d++) {
                    v[offset + k + d * step] += table[at + d];
                }
            }
        } else {
            // Types 1 and 2 add each codeword to consecutive slots. The length check cuts off a
            // codeword that runs past the end of the vector.
            for (int k = 0; k < partitionSize; k += dimensions) {
                int entry = book.decode(in);
                if (entry < 0) {
                    return false;
                }
                int at = entry * dimensions;
                for (int d = 0; d < dimensions
                        && offset + k + d < v.length; d++) {
                    v[offset + k + d] += table[at + d];
                }
            }
        }
        return true;
    }
}
