package dev.fentenia.internal.acoustics;

import dev.fentenia.api.acoustics.Band;

/**
 * Splits one channel into its {@link Band} parts at {@link Band#LOW_MID_HZ} and {@link Band#MID_HIGH_HZ}.
 *
 * <p>Each edge is a fourth-order Linkwitz-Riley crossover (two equal Butterworth sections per side), whose low and
 * high outputs are in phase and add up to a flat all-pass. The low part also passes through the upper edge's
 * all-pass, so the three parts add back up to the input at its level and in phase with one another. Each instance
 * keeps its own filter memory: one per channel.
 */
public final class Crossover {

    private final Section[] low, lowAllPassLow, lowAllPassHigh, above, mid, high;

    public Crossover(int sampleRate) {
        low = pair(sampleRate, Band.LOW_MID_HZ, false);
        lowAllPassLow = pair(sampleRate, Band.MID_HIGH_HZ, false);
        lowAllPassHigh = pair(sampleRate, Band.MID_HIGH_HZ, true);
        above = pair(sampleRate, Band.LOW_MID_HZ, true);
        mid = pair(sampleRate, Band.MID_HIGH_HZ, false);
        high = pair(sampleRate, Band.MID_HIGH_HZ, true);
    }

    /** Two equal Butterworth sections: one side of a Linkwitz-Riley crossover. */
    private static Section[] pair(int sampleRate, double hz, boolean highPass) {
        return new Section[]{new Section(sampleRate, hz, highPass), new Section(sampleRate, hz, highPass)};
    }

    private static double run(Section[] pair, double x) {
        return pair[1].process(pair[0].process(x));
    }

    /** Writes the LOW, MID and HIGH parts of {@code sample} at {@code out[offset]} to {@code out[offset + 2]}. */
    public void process(float sample, float[] out, int offset) {
        double below = run(low, sample);
        double rest = run(above, sample);
        // The upper edge's all-pass: its low and high outputs added, so the low part keeps the other two's phase.
        out[offset] = (float) (run(lowAllPassLow, below) + run(lowAllPassHigh, below));
        out[offset + 1] = (float) run(mid, rest);
        out[offset + 2] = (float) run(high, rest);
    }

    /** A second-order Butterworth low- or high-pass (Q = 1/sqrt 2), bilinear transform, direct form II transposed. */
    private static final class Section {
        private final double b0, b1, b2, a1, a2;
        private double z1, z2;

        Section(int sampleRate, double hz, boolean highPass) {
            double k = Math.tan(Math.PI * hz / sampleRate);
            double norm = 1 / (1 + Math.sqrt(2) * k + k * k);
            b0 = (highPass ? 1 : k * k) * norm;
            b1 = (highPass ? -2 : 2) * b0;
            b2 = b0;
            a1 = 2 * (k * k - 1) * norm;
            a2 = (1 - Math.sqrt(2) * k + k * k) * norm;
        }

        double process(double x) {
            double y = b0 * x + z1;
            z1 = b1 * x - a1 * y + z2;
            z2 = b2 * x - a2 * y;
            return y;
        }
    }
}
