package dev.fentenia.internal.codec;

/**
 * Mixes the decoded channels of an AAC frame down to two channels.
 *
 * <p>The channels are taken in their MPEG-4 order: mono; then L R; then C L R, optionally
 * followed by the back or side pair; then an LFE channel that never reaches the output. From
 * three channels up, {@code L + 0.7071 * C + 0.7071 * Ls} is used, normalized to keep the
 * result inside {@code [-1, 1]}.
 */
public final class ChannelMixer {

    /**
     * Equals 1 / (1 + 2 * 0.7071). With every input at 1, fl + 0.7071 c + 0.7071 sl is 2.4142,
     * which this scales back to 1.
     */
    private static final float NORM = 0.4142f;
    private static final float HALF_POWER = 0.7071f;

    private ChannelMixer() {
    }

    /**
     * Fills {@code left[n]} and {@code right[n]} for every sample found in {@code from}
     * (inclusive) to {@code to} (exclusive) of the channel arrays.
     */
    public static void toStereo(float[][] channels, int from, int to,
                                float[] left, float[] right) {
        int count = to - from;
        // Output is written from index 0. left and right need to - from entries, and every channel
        // array needs at least to.
        for (int n = 0; n < count; n++) {
            float l, r;
            switch (channels.length) {
                case 1 -> {
                    // Mono and stereo pass through unscaled.
                    l = r = channels[0][from + n];
                }
                case 2 -> {
                    l = channels[0][from + n];
                    r = channels[1][from + n];
                }
                default -> {
                    float c = channels[0][from + n];
                    float fl = channels[1][from + n];
                    float fr = channels[2][from + n];
                    float sl = 0f, sr = 0f;
                    // With six or more channels, index 5 onward is left out. Four channels have
                    // one back channel, fed to both sides. Three have no surround.
                    int surrounds = channels.length >= 6 ? 5 : channels.length; // skip LFE
                    if (surrounds == 4) { sl = sr = channels[3][from + n]; }       // quad / back
                    else if (surrounds >= 5) { sl = channels[3][from + n]; sr = channels[4][from + n]; }
                    l = NORM * (fl + HALF_POWER * c + HALF_POWER * sl);
                    r = NORM * (fr + HALF_POWER * c + HALF_POWER * sr);
                }
            }
            left[n] = l;
            right[n] = r;
        }
    }
}
