package dev.fentenia.internal.codec.aac;

/** The inverse modified discrete cosine transform, computed through a DCT-IV over an FFT of half size. */
final class Imdct {

    private final int m;
    private final Fft fft;
    private final float[] preRe, preIm, postRe, postIm;
    /**
     * Work buffers shared by every call, so one instance serves one caller at a time.
     */
    private final float[] re, im, dct;

    /**
     * m is the number of coefficients; the FFT has m/2 points, so m must be even.
     */
    Imdct(int m) {
        this.m = m;
        int half = m / 2;
        this.fft = new Fft(half);
        this.preRe = new float[half];
        this.preIm = new float[half];
        this.postRe = new float[half];
        this.postIm = new float[half];
        for (int i = 0; i < half; i++) {
            // Pre-twiddle exp(-i*pi*n/m) and post-twiddle exp(-i*pi*(k + 1/4)/m); for m = 1024 and
            // n = 1 the first angle is -pi/1024.
            double pre = -Math.PI * i / m;
            double post = -Math.PI * (i + 0.25) / m;
            preRe[i] = (float) Math.cos(pre);
            preIm[i] = (float) Math.sin(pre);
            postRe[i] = (float) Math.cos(post);
            postIm[i] = (float) Math.sin(post);
        }
        this.re = new float[half];
        this.im = new float[half];
        this.dct = new float[m];
    }

    /** Transforms {@code m} coefficients of {@code in} from {@code offset} into {@code 2m} samples of {@code out}. */
    void process(float[] in, int offset, float[] out) {
        int half = m / 2;
        dct4(in, offset);
        // For m = 128: out[0..63] = dct[64..127], out[64..191] = -dct[127..0], out[192..255] =
        // -dct[0..63].
        for (int n = 0; n < half; n++)
            out[n] = dct[n + half];
        for (int n = half; n < 3 * half; n++)
            out[n] = -dct[3 * half - 1 - n];
        for (int n = 3 * half; n < 4 * half; n++)
            out[n] = -dct[n - 3 * half];
    }

    /** The DCT type IV of size m, with the FFT of size m/2 between the pre- and post-modulation. */
    private void dct4(float[] in, int offset) {
        int half = m / 2;
        for (int n = 0; n < half; n++) {
            // Each complex input pairs an even coefficient with its mirror from the end.
            float a = in[offset + 2 * n];
            float b = in[offset + m - 1 - 2 * n];
            re[n] = a * preRe[n] - b * preIm[n];
            im[n] = a * preIm[n] + b * preRe[n];
        }
        fft.forward(re, im);
        for (int k = 0; k < half; k++) {
            float yr = re[k] * postRe[k] - im[k] * postIm[k];
            float yi = re[k] * postIm[k] + im[k] * postRe[k];
            // Real parts fill the even slots from the front, negated imaginary parts the odd slots
            // from the back.
            dct[2 * k] = yr;
            dct[m - 1 - 2 * k] = -yi;
        }
    }
}
