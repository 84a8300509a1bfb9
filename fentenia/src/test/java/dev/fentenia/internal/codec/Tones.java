package dev.fentenia.internal.codec;

/** Measures a decoded test tone: its frequency, and its level in phase with where it should be. */
public final class Tones {

    private Tones() {}

    /** The frequency in Hz, from the span between the first and last rising zero crossings. */
    public static double frequency(float[] samples, int sampleRate) {
        double first = -1, last = -1;
        int crossings = 0;
        for (int i = 1; i < samples.length; i++) {
            if (samples[i - 1] < 0 && samples[i] >= 0) {
                // Interpolated between the two samples around the crossing.
                double at = i - 1 + samples[i - 1] / (double) (samples[i - 1] - samples[i]);
                if (first < 0) first = at;
                last = at;
                crossings++;
            }
        }
        return crossings < 2 ? 0 : (crossings - 1) * sampleRate / (last - first);
    }

    /**
     * The amplitude of a sine of {@code hz} that starts at phase 0 on sample 0 of the track, as
     * found in {@code samples}, which begin at sample {@code first}: a shift in time lowers it.
     */
    public static double sineLevel(float[] samples, long first, int sampleRate, double hz) {
        double sum = 0;
        for (int i = 0; i < samples.length; i++)
            sum += samples[i] * Math.sin(2 * Math.PI * hz * (first + i) / sampleRate);
        return 2 * sum / samples.length;
    }
}
