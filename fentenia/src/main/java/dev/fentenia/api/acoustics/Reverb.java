/*
 * Runs a mono signal through eight parallel feedback combs with damping in their loops, sums and
 * normalises their outputs, then passes the result through four all-pass stages in series. Delay
 * lengths are given for 44.1 kHz and rescaled to the actual rate. `configure` turns a decay time
 * into per-comb feedback and output scaling, and the constructor calls it so `process` never runs
 * without them.
 */
package dev.fentenia.api.acoustics;

/** Compact comb and all-pass room reverb; the alternate flag lengthens the delays for a second channel. */
public final class Reverb {
    private static final int[] COMBS = {1116, 1188, 1277, 1356, 1422, 1491, 1557, 1617};
    private static final int[] ALL_PASSES = {556, 441, 341, 225};
    private static final int STEREO_SPREAD = 23;
    private static final double ALL_PASS_GAIN = 0.5;

    private final int rate;
    private final float[][] combBuffer = new float[COMBS.length][];
    private final int[] combIndex = new int[COMBS.length];
    private final float[] combStore = new float[COMBS.length];
    private final double[] feedback = new double[COMBS.length];
    private final float[][] passBuffer = new float[ALL_PASSES.length][];
    private final int[] passIndex = new int[ALL_PASSES.length];
    private double damping = 0.30;
    private double scale = 1.0;

    public Reverb(int sampleRate, boolean alternate) {
        rate = sampleRate;
        int spread = alternate ? STEREO_SPREAD : 0;
        for (int i = 0; i < COMBS.length; i++) {
            combBuffer[i] = new float[length(COMBS[i]) + spread];
        }
        for (int i = 0; i < ALL_PASSES.length; i++) {
            passBuffer[i] = new float[length(ALL_PASSES[i]) + spread];
        }
        configure(1.0, 0.30);
    }

    /**
     * Rescales a 44.1 kHz length to the real rate, with a floor of eight samples. For example,
     * 1116 at 48000 Hz becomes round(1214.7) = 1215.
     */
    private int length(int at44100) {
        return Math.max(8, (int) Math.round(at44100 * rate / 44100.0));
    }

    public void configure(double rt60, double damping) {
        rt60 = Math.clamp(rt60, 0.05, 10.0);
        this.damping = Math.clamp(damping, 0.0, 0.95);
        double powerGain = 0.0;
        for (int i = 0; i < COMBS.length; i++) {
            // A feedback comb's power gain is 1/(1-g²).
            feedback[i] = Math.pow(10.0, -3.0 * combBuffer[i].length / (rt60 * rate));
            powerGain += 1.0 / (1.0 - feedback[i] * feedback[i]);
        }
        // Normalise the summed power of the parallel combs.
        scale = 1.0 / Math.sqrt(powerGain);
    }

    public float process(float input) {
        double sum = 0.0;
        for (int i = 0; i < COMBS.length; i++) {
            float[] buffer = combBuffer[i];
            int at = combIndex[i];
            float out = buffer[at];
            // This is a one-pole low-pass inside the loop: higher damping keeps more of the
            // previous stored value, so high frequencies decay faster.
            combStore[i] = (float) ((out * (1.0 - damping)) + (combStore[i] * damping));
            buffer[at] = (float) (input + combStore[i] * feedback[i]);
            // The index wraps to zero at the buffer end, so each buffer acts as a circular delay
            // line of its own length.
            combIndex[i] = at + 1 == buffer.length ? 0 : at + 1;
            sum += out;
        }
        float signal = (float) (sum * scale);
        for (int i = 0; i < ALL_PASSES.length; i++) {
            float[] buffer = passBuffer[i];
            int at = passIndex[i];
            float delayed = buffer[at];
            // Each stage feeds back delayed × 0.5 and outputs −0.5 × state + delayed. This passes
            // all frequencies at equal gain while smearing phase.
            float state = (float) (signal + ALL_PASS_GAIN * delayed);
            signal = (float) (-ALL_PASS_GAIN * state + delayed);
            buffer[at] = state;
            passIndex[i] = at + 1 == buffer.length ? 0 : at + 1;
        }
        return signal;
    }
}
