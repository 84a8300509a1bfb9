package dev.fentenia.internal.codec.aac;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The codebook data: building a book already refuses one that is not a prefix code. */
class AacCodebooksTest {

    @Test
    void everyBookIsACompletePrefixCode() {
        assertTrue(Huffman.SCALE_FACTOR.complete());
        for (int i = 0; i < Huffman.SPECTRAL.length; i++)
            assertTrue(Huffman.SPECTRAL[i].complete(), "spectral book " + (i + 1));
    }
}
