package dev.fentenia.api.acoustics;

import java.util.List;

/**
 * Loudness meter math.
 *
 * <p>Amplitudes are read in dB with full scale at {@link #FULL_SCALE_DB} and a display floor at
 * {@link #FLOOR_DB}. Third-octave levels are spread from the three bands through crossovers at
 * {@link Band#LOW_MID_HZ} and {@link Band#MID_HIGH_HZ}.
 */
public final class Metering {
    private Metering() {
    }

    /**
     * Amplitude 1 reads as 108 dB.
     */
    public static final double FULL_SCALE_DB = 108.0;
    public static final double FLOOR_DB = 30.0;

    /** ISO 1/3-octave centre frequencies, 20 Hz to 20 kHz. */
    public static final double[] THIRD_OCTAVES = {
        20, 25, 31.5, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630, 800, 1000,
        1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};

    /** Colour zone of a level in dB. */
    public enum Zone {
        QUIET, COMFORTABLE, LOUD, VERY_LOUD, DANGEROUS
    }

    /**
     * A level exactly on a boundary falls in the louder zone: 85 is LOUD.
     */
    public static Zone zone(double db) {
        if (db < 60) return Zone.QUIET;
        if (db < 85) return Zone.COMFORTABLE;
        if (db < 95) return Zone.LOUD;
        if (db < 105) return Zone.VERY_LOUD;
        return Zone.DANGEROUS;
    }

    /** Amplitude to dB on the meter's scale. */
    public static double bandDb(double amplitude) {
        // Amplitude uses 20·log10: 0.5 reads about 102 dB; amplitudes below about 1.26e-4 show the
        // 30 dB floor.
        return amplitude <= 0 ? FLOOR_DB : Math.max(FLOOR_DB, FULL_SCALE_DB + 20 * Math.log10(amplitude));
    }

    /** Incoherent RMS total of the bands. */
    public static double totalDb(double[] amplitudes) {
        double power = 0;
        for (double a : amplitudes) power += a * a;
        // Power is already squared, hence 10·log10.
        return power <= 0 ? FLOOR_DB : Math.max(FLOOR_DB, FULL_SCALE_DB + 10 * Math.log10(power));
    }

    private static double lowPass(double f, double cutoff) {
        // Fourth-order slope; at the cutoff the share is 0.5, and lowPass plus highPass is always
        // 1.
        return 1.0 / (1.0 + Math.pow(f / cutoff, 4.0));
    }

    private static double highPass(double f, double cutoff) {
        return 1.0 - lowPass(f, cutoff);
    }

    /** Share of each band at a frequency, from the crossovers at 150 Hz and 3 kHz. */
    public static double[] bandShare(double frequency) {
        // Example: at 150 Hz low and mid each get about 0.5 and high almost none.
        return new double[]{
            lowPass(frequency, Band.LOW_MID_HZ),
            highPass(frequency, Band.LOW_MID_HZ) * lowPass(frequency, Band.MID_HIGH_HZ),
            highPass(frequency, Band.MID_HIGH_HZ)};
    }

    /** The 31 third-octave levels of one amplitude vector. */
    public static double[] spectrum(double[] amplitudes) {
        double[] out = new double[THIRD_OCTAVES.length];
        for (int i = 0; i < out.length; i++) {
            double[] share = bandShare(THIRD_OCTAVES[i]);
            double amplitude = 0;
            // Band amplitudes add linearly within one third-octave, weighted by their shares.
            for (int b = 0; b < Band.COUNT; b++) amplitude += amplitudes[b] * share[b];
            out[i] = bandDb(amplitude);
        }
        return out;
    }

    /**
     * Per-band amplitude at a listener position. Each cluster runs through one unobstructed
     * {@link Acoustics#contribute}, the bands sum incoherently and the result is scaled by {@code master}.
     */
    public static double[] levelAt(List<Acoustics.Cluster> clusters, Acoustics.Vec listener, double rangeScale, double master) {
        // No occlusion; three entries to match the bands.
        double[] clear = {1.0, 1.0, 1.0};
        double[] power = new double[Band.COUNT];
        for (Acoustics.Cluster cluster : clusters) {
            Acoustics.Contribution c = Acoustics.contribute(cluster, listener, rangeScale, clear);
            for (Band band : Band.values()) power[band.ordinal()] += c.power(band);
        }
        double[] amplitude = new double[Band.COUNT];
        for (int b = 0; b < amplitude.length; b++) {
            // Master scales the amplitude after the incoherent power sum.
            amplitude[b] = Math.sqrt(power[b]) * master;
        }
        return amplitude;
    }
}
