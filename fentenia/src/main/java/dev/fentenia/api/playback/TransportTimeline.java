package dev.fentenia.api.playback;

/** Maps rendered output samples to the cumulative position of a variable-speed transport. */
public final class TransportTimeline {
    public static final int SAMPLE_RATE = 44_100;
    public static final long MAX_POSITION_MS = 21_600_000L;

    private TransportTimeline() {
    }

    public static long position(long startMillis, long outputSamples, double tempo) {
        // 44_100 samples at tempo 1.5 advance 1_500 ms. The position is capped at 6 hours.
        return Math.min(MAX_POSITION_MS, startMillis
                + Math.round(outputSamples * tempo * 1000.0 / SAMPLE_RATE));
    }
}
