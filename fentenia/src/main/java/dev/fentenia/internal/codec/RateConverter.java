package dev.fentenia.internal.codec;

import java.util.Arrays;

/**
 * Streams sampling-rate conversion for a stereo signal, fed block by block.
 *
 * <p>The interpolation table is a sinc with a Kaiser window, 24 zeros and a beta of 9, cut off
 * at 0.97 times the output rate when downsampling and at the full rate when upsampling.
 */
public final class RateConverter {

    private static final int ZEROS = 24;
    private static final int RESOLUTION = 512;
    private static final double BETA = 9.0;
    private static final double MARGIN = 0.97;

    /**
     * Input samples per output sample: 44100 to 48000 gives 0.91875.
     */
    private final double step;
    private final double cutoff;
    private final int half;

    /** Interpolation table; guard index for the interpolation interval at the end. */
    private final float[] table;

    /**
     * Input samples still needed; {@code base + held} is the index of the next sample to be read.
     * Grows as needed, samples that are no longer in the window are dismissed.
     */
    private float[] left = new float[4096];
    private float[] right = new float[4096];
    /**
     * base is the absolute input index of left[0] and right[0]. next starts at 0, so output 0
     * lines up with input 0.
     */
    private long base;
    private int held;

    /** Index of the next output sample in input units. */
    private double next;

    public RateConverter(int inputRate, int outputRate) {
        if (inputRate <= 0 || outputRate <= 0)
            throw new IllegalArgumentException("sampling rates must be positive");
        step = (double) inputRate / outputRate;
        // Downsampling narrows the filter below the new Nyquist rate. 48000 to 44100 gives 0.97 *
        // 0.91875 = 0.891, and half = ceil(24 / 0.891) = 27 taps per side; upsampling keeps 24.
        cutoff = outputRate < inputRate ? MARGIN * outputRate / inputRate : 1;
        half = (int) Math.ceil(ZEROS / cutoff);
        // Covers distances 0 to half + 1 at 512 steps per sample, plus a guard entry, so index + 1
        // stays inside the array at distance half.
        table = new float[(half + 1) * RESOLUTION + 2];
        double i0 = bessel0(BETA);
        for (int i = 0; i < table.length; i++) {
            double x = (double) i / RESOLUTION;
            double u = x / half;
            double window = u >= 1 ? 0 : bessel0(BETA * Math.sqrt(1 - u * u)) / i0;
            double sinc = x == 0 ? 1 : Math.sin(Math.PI * cutoff * x) / (Math.PI * cutoff * x);
            // Scaled by cutoff so the weights sum to about 1 and a constant input keeps its level.
            table[i] = (float) (cutoff * sinc * window);
        }
    }

    /** Feeds one block of the input signal and delivers the converted samples to {@code sink}. */
    public void process(float[] l, float[] r, int from, int count, Sink sink) {
        // l and r must both hold from + count samples. Outputs whose window reaches past the input
        // so far wait for a later call.
        append(l, r, from, count);
        produce(sink, false);
    }

    /** Final call: delivers the samples whose window did not fit into a block anymore. */
    public void finish(Sink sink) {
        produce(sink, true);
    }

    private void append(float[] l, float[] r, int from, int count) {
        if (held + count > left.length) {
            // Grows by doubling, or to the needed size if larger. The buffers never shrink.
            int size = Math.max(left.length * 2, held + count);
            left = Arrays.copyOf(left, size);
            right = Arrays.copyOf(right, size);
        }
        System.arraycopy(l, from, left, held, count);
        System.arraycopy(r, from, right, held, count);
        held += count;
    }

    private void produce(Sink sink, boolean atEnd) {
        long end = base + held;
        for (;;) {
            long center = (long) Math.floor(next);
            // The window reaches center + half; without knowing all of the input it has to wait
            // for the next block, except at the end, where the missing rear part is left out.
            if (!atEnd && center + half >= end) break;
            // At the end, outputs continue until next reaches the input length: 1000 input samples
            // at a step of 1.0884 give 919 outputs.
            if (atEnd && next >= end) break;
            double fraction = next - center;
            double sumL = 0, sumR = 0;
            for (long k = center - half + 1; k <= center + half; k++) {
                // Inputs before the first sample or past the last count as zero, so the first
                // outputs see only the right half of the window.
                if (k < base || k >= end) continue; // outside input and window
                double distance = Math.abs(k - next);
                double position = distance * RESOLUTION;
                int index = (int) position;
                double blend = position - index;
                // Linear interpolation between neighbouring table entries.
                double weight = table[index] + (table[index + 1] - table[index]) * blend;
                int at = (int) (k - base);
                sumL += left[at] * weight;
                sumR += right[at] * weight;
            }
            sink.write((float) sumL, (float) sumR);
            next += step;
        }
        // Samples that no window of this and all following output samples covers anymore.
        long keepFrom = (long) Math.floor(next) - half;
        if (keepFrom > base) {
            int drop = (int) Math.min(held, keepFrom - base);
            System.arraycopy(left, drop, left, 0, held - drop);
            System.arraycopy(right, drop, right, 0, held - drop);
            held -= drop;
            base += drop;
        }
    }

    private static double bessel0(double x) {
        // Series for the modified Bessel function of the first kind, order 0.
        double sum = 1, term = 1, q = x * x / 4;
        // Sums q^k / (k!)^2 with q = x^2 / 4 until a term no longer changes the sum. For a beta of
        // 9 this stops well before 80 terms.
        for (int k = 1; k < 80; k++) {
            term *= q / ((double) k * k);
            sum += term;
            if (term < sum * 1e-17) break;
        }
        return sum;
    }

    /** Recipient of the converted samples, one stereo pair per call. */
    @FunctionalInterface
    public interface Sink {
        /**
         * Called synchronously from process and finish, once per output pair.
         */
        void write(float left, float right);
    }
}
