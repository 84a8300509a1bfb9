package dev.fentenia.internal.codec.vorbis;

import dev.fentenia.internal.codec.aac.Fft;

/// Inverse MDCT for Vorbis.
///
/// For block size n the transform maps n/2 spectral lines to n time-domain
/// samples; together with the overlap-add they reconstruct the lapped
/// transform.
///
/// The n/2-point inverse calculation reduces to an n/4-point complex
/// calculation, which is computed with [Fft].
final class Mdct {

    /// Block size.
    private final int n;

    /// Half of the block size.
    private final int m;

    /// Complex transform of size n/4.
    private final Fft fft;

    /// Pre-rotation cosines.
    private final float[] preCos;

    /// Pre-rotation sines.
    private final float[] preSin;

    /// Post-rotation cosines.
    private final float[] postCos;

    /// Post-rotation sines.
    private final float[] postSin;

    /// Complex transform real part.
    private final float[] re;

    /// Complex transform imaginary part.
    private final float[] im;

    /// Result of the complex transform.
    private final float[] u;

    /// Creates an inverse transform.
    ///
    ///  @param n block size, a power of two between 64 and 8192
    Mdct(int n) {
        // Block size must be a power of two from 64 to 8192, so the complex transform has 16 to
        // 2048 points.
        this.n = n;
        this.m = n / 2;

        int quarter = n / 4;
        fft = new Fft(quarter);

        preCos = new float[quarter];
        preSin = new float[quarter];
        postCos = new float[quarter];
        postSin = new float[quarter];
        for (int p = 0; p < quarter; p++) {
            // The angle steps by pi/m. For n = 64, m = 32 and p = 1 gives pi/32.
            preCos[p] = (float) Math.cos(Math.PI * p / m);
            preSin[p] = (float) -Math.sin(Math.PI * p / m);
            // The post-rotation angles sit a quarter step past the pre-rotation ones.
            postCos[p] = (float) Math.cos(Math.PI * (p + 0.25) / m);
            postSin[p] = (float) -Math.sin(Math.PI * (p + 0.25) / m);
        }

        re = new float[quarter];
        im = new float[quarter];
        u = new float[m];
    }

    /// Converts one spectral vector into one time-domain block.
    ///
    ///  @param coefficients spectral lines, of which the first n/2 are used
    ///  @param out output vector of length `n`
    void inverse(float[] coefficients, float[] out) {
        int quarter = n / 4;

        // Pre-rotation. The input is packed from both ends of the spectral
        // vector.
        for (int p = 0; p < quarter; p++) {
            float a = coefficients[2 * p];
            // Even lines are taken from the front and odd lines from the back. For m = 32, p = 0
            // pairs lines 0 and 31 and p = 15 pairs lines 30 and 1, so each line is used exactly
            // once.
            float b = coefficients[m - 1 - 2 * p];
            re[p] = a * preCos[p] - b * preSin[p];
            im[p] = a * preSin[p] + b * preCos[p];
        }
        fft.forward(re, im);

        // Post-rotation, unpacked to both ends of the intermediate vector.
        for (int p = 0; p < quarter; p++) {
            float cr = re[p] * postCos[p] - im[p] * postSin[p];
            float ci = re[p] * postSin[p] + im[p] * postCos[p];
            u[2 * p] = cr;
            // The negated imaginary parts go to the odd slots, filled from the far end.
            u[m - 1 - 2 * p] = -ci;
        }

        // Unfold the n/2 intermediate points into the n output samples.
        int half = m / 2;
        for (int j = 0; j < half; j++) {
            // For n = 64 (m = 32, half = 16), out[0..15] copies u[16..31], out[16..47] is u[31]
            // down to u[0] negated, and out[48..63] is u[0..15] negated.
            out[j] = u[j + half];
        }
        for (int j = half; j < m + half; j++) {
            out[j] = -u[m + half - 1 - j];
        }
        for (int j = m + half; j < n; j++) {
            out[j] = -u[j - m - half];
        }
    }
}
