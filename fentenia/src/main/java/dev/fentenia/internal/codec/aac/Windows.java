package dev.fentenia.internal.codec.aac;

/** The window shapes: the sine window and the Kaiser-Bessel derived one. */
final class Windows {

    static final int SINE = 0;
    static final int KBD = 1;

    static final int LONG = 1024;
    static final int SHORT = 128;

    /** The 1024-sample rise of a long window for each of the two shapes. */
    static final float[][] RISE_LONG = {sine(LONG), kbd(LONG, 4.0)};
    /** The 128-sample rise of a short window for each of the two shapes. */
    static final float[][] RISE_SHORT = {sine(SHORT), kbd(SHORT, 6.0)};

    private Windows() {
    }

    private static float[] sine(int m) {
        float[] w = new float[m];
        for (int n = 0; n < m; n++)
            w[n] = (float) Math.sin(Math.PI * (n + 0.5) / (2.0 * m));
        return w;
    }

    private static float[] kbd(int m, double alpha) {
        // m + 1 Kaiser values; the rise sums only the first n + 1 of them, so its last value stays
        // below one.
        double[] kaiser = new double[m + 1];
        for (int j = 0; j <= m; j++) {
            // r runs from -1 to 1, so the square root never takes a negative number.
            double r = 2.0 * j / m - 1.0;
            kaiser[j] = bessel0(Math.PI * alpha * Math.sqrt(1.0 - r * r));
        }
        double total = 0;
        for (double k : kaiser)
            total += k;
        float[] w = new float[m];
        double sum = 0;
        for (int n = 0; n < m; n++) {
            sum += kaiser[n];
            w[n] = (float) Math.sqrt(sum / total);
        }
        return w;
    }

    /** The zeroth-order modified Bessel function of the first kind, by its power series. */
    private static double bessel0(double x) {
        double sum = 1, term = 1, q = x * x / 4;
        for (int k = 1; k < 60; k++) {
            term *= q / ((double) k * k);
            sum += term;
            // Stops once a term no longer changes the sum in double precision.
            if (term < sum * 1e-17)
                break;
        }
        return sum;
    }
}
