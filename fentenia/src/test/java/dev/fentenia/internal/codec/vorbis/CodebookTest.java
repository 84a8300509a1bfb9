package dev.fentenia.internal.codec.vorbis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.math.BigInteger;

import org.junit.jupiter.api.Test;

/** Codebooks as a setup header carries them: fields written lowest bit first. */
class CodebookTest {

    /** The fields given as value, width pairs, packed lowest bit first into bytes. */
    private static VorbisBits bits(long... fields) {
        BigInteger packed = BigInteger.ZERO;
        int at = 0;
        for (int i = 0; i < fields.length; i += 2) {
            packed = packed.or(BigInteger.valueOf(fields[i]).shiftLeft(at));
            at += (int) fields[i + 1];
        }
        byte[] data = new byte[(at + 7) / 8];
        for (int i = 0; i < data.length; i++) data[i] = packed.shiftRight(8 * i).byteValue();
        return new VorbisBits(data);
    }

    @Test
    void aLoneLongCodewordLeavesTheRestOfTheTreeUnused() throws IOException {
        // One entry of 12 bits, unordered and not sparse, no lookup table: the codeword is twelve 0 bits.
        var book = new Codebook(bits(0x564342, 24, 1, 16, 1, 24, 0, 1, 0, 1, 11, 5, 0, 4));
        assertEquals(0, book.decode(bits(0, 16)));
        // A 1 among the first twelve bits leads to a branch no entry uses.
        assertEquals(-1, book.decode(bits(1 << 11, 16)));
    }
}
