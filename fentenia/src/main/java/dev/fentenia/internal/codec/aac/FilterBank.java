/*
 * Rebuilds time samples from one channel's spectrum on each call. The spectrum is
 * inverse-transformed into 2048 windowed samples, either from one block of 1024 coefficients or
 * from eight blocks of 128. The first 1024 samples are output, summed with the half kept from the
 * previous call, and the second half is kept. The overlap buffer and previousShape carry state
 * between calls, so one channel's frames must pass through one instance in order.
 */
package dev.fentenia.internal.codec.aac;

/**
 * The synthesis filter bank: the overlap-add IMDCT reconstruction of AAC, with long, start, stop and eight-short
 * window sequences.
 */
final class FilterBank {

    static final int ONLY_LONG = 0;
    static final int LONG_START = 1;
    static final int EIGHT_SHORT = 2;
    static final int LONG_STOP = 3;

    /** Output scaling of the long and the short transforms: 2^-15 divided by the transform length. */
    private static final float SCALE_LONG = 1f / 32768f / 1024f;
    private static final float SCALE_SHORT = 1f / 32768f / 128f;

    private final Imdct longTransform = new Imdct(1024);
    private final Imdct shortTransform = new Imdct(128);
    /**
     * Second half of the last windowed frame, added to the first half of the next frame.
     */
    private final float[] overlap = new float[1024];
    private final float[] samples = new float[2048];
    private final float[] block = new float[256];
    private int previousShape;

    /**
     * Transforms one frame and overlap-adds: the first 1024 output samples are final, the rest is held for the next
     * call.
     */
    void process(float[] spectrum, int sequence, int shape, float[] out) {
        // Fresh zeroed buffer each call: the short path only adds into 448..1599, so both ends
        // stay zero.
        float[] windowed = new float[2048];
        if (sequence == EIGHT_SHORT) {
            for (int w = 0; w < 8; w++) {
                shortTransform.process(spectrum, w * 128, block);
                float[] left = Windows.RISE_SHORT[w == 0 ? previousShape : shape];
                float[] right = Windows.RISE_SHORT[shape];
                // Short blocks step by 128 and each spans 256 samples, so neighbours overlap-add
                // here; the eighth ends at 1600.
                int at = 448 + w * 128;
                for (int n = 0; n < 128; n++)
                    windowed[at + n] += block[n] * left[n] * SCALE_SHORT;
                for (int n = 0; n < 128; n++)
                    windowed[at + 128 + n] += block[128 + n] * right[127 - n] * SCALE_SHORT;
            }
        } else {
            longTransform.process(spectrum, 0, samples);
            float[] leftLong = Windows.RISE_LONG[previousShape];
            float[] leftShort = Windows.RISE_SHORT[previousShape];
            float[] rightLong = Windows.RISE_LONG[shape];
            float[] rightShort = Windows.RISE_SHORT[shape];
            for (int n = 0; n < 1024; n++) {
                float w;
                if (sequence == LONG_STOP) {
                    // Stop window: zero before 448, a short rise over 448..575 (n = 500 reads
                    // leftShort[52]), then one.
                    w = n < 448 ? 0 : n < 576 ? leftShort[n - 448] : 1;
                } else {
                    w = leftLong[n];
                }
                windowed[n] = samples[n] * w * SCALE_LONG;
            }
            for (int n = 0; n < 1024; n++) {
                float w;
                if (sequence == LONG_START) {
                    // Start window mirrors the stop: one, then a falling short slope (n = 448
                    // reads rightShort[127]), then zero.
                    w = n < 448 ? 1 : n < 576 ? rightShort[127 - (n - 448)] : 0;
                } else {
                    w = rightLong[1023 - n];
                }
                windowed[1024 + n] = samples[1024 + n] * w * SCALE_LONG;
            }
        }
        for (int n = 0; n < 1024; n++) {
            out[n] = overlap[n] + windowed[n];
            overlap[n] = windowed[1024 + n];
        }
        // The shape of this frame becomes the left slope of the next one.
        previousShape = shape;
    }
}
