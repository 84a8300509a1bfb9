package dev.fentenia.api.acoustics;

/**
 * Cross-medium acoustic propagation constants.
 *
 * <p>Unlike {@link EmitterProfile} tuning, which is per emitter family, these describe the space a sound
 * travels through and apply to every emitter alike.
 */
public final class Medium {
    private Medium() {
    }

    /** Per-band air absorption coefficient per block: a band keeps {@code exp(-coefficient * distance)}. */
    private static final double[] AIR_ABSORPTION = {0.0015, 0.008, 0.03};

    /** Per-band exponent of the source count in {@link #coupling}. */
    private static final double[] COUPLING = {1.0, 0.75, 0.5};

    /** Lowest gain the angular pattern may reach, so off-axis sources stay audible. */
    static final double DIRECTIVITY_FLOOR = 0.02;

    /** Level factor of a band for a group of {@code count} sources ({@code count^coupling}). */
    public static double coupling(Band band, int count) {
        // Example for 16 sources: low 16, mid 8, high 4.
        return Math.pow(Math.max(1, count), COUPLING[band.ordinal()]);
    }

    /** What survives of a unit of a band after {@code distance} blocks of air. */
    public static double airAbsorption(Band band, double distance) {
        // Negative distances count as 0; example: the high band keeps exp(-3) ≈ 0.05 after 100
        // blocks.
        return Math.exp(-AIR_ABSORPTION[band.ordinal()] * Math.max(0, distance));
    }
}
