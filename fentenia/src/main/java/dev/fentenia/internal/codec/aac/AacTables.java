package dev.fentenia.internal.codec.aac;

/**
 * The rate-dependent tables of AAC-LC (ISO/IEC 14496-3): the scale factor band offsets of long
 * and short windows, the reach of temporal noise shaping and its coefficient tables. The band
 * offsets and TNS band limits were taken from the JAAD decoder (net.sourceforge.jaad, as bundled
 * in org.jcodec:jcodec:0.2.5); 7350 Hz shares the tables of 8000 Hz. The TNS coefficients are
 * computed by the standard's formula and equal JAAD's tables.
 */
final class AacTables {

    private static final int[] LONG_96 = {
            0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 64, 72, 80, 88, 96, 108, 120,
            132, 144, 156, 172, 188, 212, 240, 276, 320, 384, 448, 512, 576, 640, 704, 768, 832,
            896, 960, 1024};
    private static final int[] LONG_64 = {
            0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 48, 52, 56, 64, 72, 80, 88, 100, 112, 124,
            140, 156, 172, 192, 216, 240, 268, 304, 344, 384, 424, 464, 504, 544, 584, 624, 664,
            704, 744, 784, 824, 864, 904, 944, 984, 1024};
    private static final int[] LONG_48 = {
            0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 48, 56, 64, 72, 80, 88, 96, 108, 120, 132,
            144, 160, 176, 196, 216, 240, 264, 292, 320, 352, 384, 416, 448, 480, 512, 544, 576,
            608, 640, 672, 704, 736, 768, 800, 832, 864, 896, 928, 1024};
    private static final int[] LONG_32 = {
            0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 48, 56, 64, 72, 80, 88, 96, 108, 120, 132,
            144, 160, 176, 196, 216, 240, 264, 292, 320, 352, 384, 416, 448, 480, 512, 544, 576,
            608, 640, 672, 704, 736, 768, 800, 832, 864, 896, 928, 960, 992, 1024};
    private static final int[] LONG_24 = {
            0, 4, 8, 12, 16, 20, 24, 28, 32, 36, 40, 44, 52, 60, 68, 76, 84, 92, 100, 108, 116,
            124, 136, 148, 160, 172, 188, 204, 220, 240, 260, 284, 308, 336, 364, 396, 432, 468,
            508, 552, 600, 652, 704, 768, 832, 896, 960, 1024};
    private static final int[] LONG_16 = {
            0, 8, 16, 24, 32, 40, 48, 56, 64, 72, 80, 88, 100, 112, 124, 136, 148, 160, 172, 184,
            196, 212, 228, 244, 260, 280, 300, 320, 344, 368, 396, 424, 456, 492, 532, 572, 616,
            664, 716, 772, 832, 896, 960, 1024};
    private static final int[] LONG_8 = {
            0, 12, 24, 36, 48, 60, 72, 84, 96, 108, 120, 132, 144, 156, 172, 188, 204, 220, 236,
            252, 268, 288, 308, 328, 348, 372, 396, 420, 448, 476, 508, 544, 580, 620, 664, 712,
            764, 820, 880, 944, 1024};
    private static final int[] SHORT_96 = {0, 4, 8, 12, 16, 20, 24, 32, 40, 48, 64, 92, 128};
    private static final int[] SHORT_48 = {0, 4, 8, 12, 16, 20, 28, 36, 44, 56, 68, 80, 96, 112, 128};
    private static final int[] SHORT_24 = {0, 4, 8, 12, 16, 20, 24, 28, 36, 44, 52, 64, 76, 92, 108, 128};
    private static final int[] SHORT_16 = {0, 4, 8, 12, 16, 20, 24, 28, 32, 40, 48, 60, 72, 88, 108, 128};
    private static final int[] SHORT_8 = {0, 4, 8, 12, 16, 20, 24, 28, 36, 44, 52, 60, 72, 88, 108, 128};

    /** The tables of each sampling-frequency index, 0 (96000 Hz) to 12 (7350 Hz). */
    private static final int[][] LONG = {LONG_96, LONG_96, LONG_64, LONG_48, LONG_48, LONG_32,
            LONG_24, LONG_24, LONG_16, LONG_16, LONG_16, LONG_8, LONG_8};
    private static final int[][] SHORT = {SHORT_96, SHORT_96, SHORT_96, SHORT_48, SHORT_48,
            SHORT_48, SHORT_24, SHORT_24, SHORT_16, SHORT_16, SHORT_16, SHORT_8, SHORT_8};
    /** How many bands temporal noise shaping may cover, in long and in short windows. */
    private static final int[] TNS_MAX_LONG = {31, 31, 34, 40, 42, 51, 46, 46, 42, 42, 42, 39, 39};
    private static final int[] TNS_MAX_SHORT = {9, 9, 10, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};

    /**
     * The TNS coefficients, indexed {@code 2 * compress + resolution}: 3 or 4 bit resolution, one
     * bit fewer when compressed. Negated, as the decoder negates them back.
     */
    static final float[][] TNS_COEF = {tns(3, 0), tns(4, 0), tns(3, 1), tns(4, 1)};

    private AacTables() {
    }

    /** The band offsets of a long window: one more entry than bands, ending at 1024. */
    static int[] longBands(int rateIndex) {
        return LONG[rateIndex];
    }

    /** The band offsets of one short window, ending at 128. */
    static int[] shortBands(int rateIndex) {
        return SHORT[rateIndex];
    }

    static int tnsMaxBandsLong(int rateIndex) {
        return TNS_MAX_LONG[rateIndex];
    }

    static int tnsMaxBandsShort(int rateIndex) {
        return TNS_MAX_SHORT[rateIndex];
    }

    /**
     * Indexed by the coded bits as two's complement q: -sin(q / f), where f is
     * (2^(bits - 1) - 1/2) / (pi / 2) for q >= 0 and (2^(bits - 1) + 1/2) / (pi / 2) below, bits
     * being the resolution before compression.
     */
    private static float[] tns(int bits, int compress) {
        float[] table = new float[1 << (bits - compress)];
        for (int i = 0; i < table.length; i++) {
            int q = i < table.length / 2 ? i : i - table.length;
            double f = ((1 << (bits - 1)) + (q < 0 ? 0.5 : -0.5)) / (Math.PI / 2);
            table[i] = (float) -Math.sin(q / f);
        }
        return table;
    }
}
