package dev.fentenia.api.acoustics;

import dev.fentenia.internal.acoustics.Attenuation;

/**
 * How an emitter mixes many sources and how far it can be heard.
 *
 * <p>A cluster's level is its volume times {@link #BASE_LEVEL}, scaled by its size and distance falloff.
 */
public final class EmitterMix {
    /** Nominal base level a source is heard at. */
    public static final double BASE_LEVEL = 0.5;

    /**
     * Each doubling of the size level extends the audible range by this fraction of the base range, up to
     * {@link #MAX_RANGE_FACTOR} times the base range.
     */
    private static final double RANGE_PER_DOUBLING = 0.25;
    /**
     * Reached at four doublings of the size level: 1 + 0.25 × 4 = 2.
     */
    private static final double MAX_RANGE_FACTOR = 2.0;

    private EmitterMix() {
    }

    /** One cluster reduced to what its mix depends on: profile, voice count, extent, volume and the
     *  outward distance to the listener. */
    public record Cluster(EmitterProfile profile, int count, int extent, double volume, double distance) {
    }

    /**
     * Distance from a point to an axis-aligned block box with inclusive block bounds; 0 inside the box.
     */
    public static double boxDistance(double px, double py, double pz,
                                     int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // The upper face is max + 1 because bounds are inclusive; example: px 10 with maxX 7 is 2
        // blocks out.
        double dx = Math.max(Math.max(minX - px, 0), px - (maxX + 1));
        double dy = Math.max(Math.max(minY - py, 0), py - (maxY + 1));
        double dz = Math.max(Math.max(minZ - pz, 0), pz - (maxZ + 1));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** Size factor {@code count^coupling}. */
    public static double sizeLevel(EmitterProfile profile, int count) {
        // Counts below 1 are treated as 1.
        return Math.pow(Math.max(1, count), profile.coupling());
    }

    /**
     * Range multiplier from size: grows by {@link #RANGE_PER_DOUBLING} per doubling of
     * {@link #sizeLevel}, capped at {@link #MAX_RANGE_FACTOR}.
     */
    public static double rangeFactor(EmitterProfile profile, int count) {
        // Example: count 16 with coupling 0.5 gives size level 4, two doublings and a factor of
        // 1.5.
        double doublings = Math.log(sizeLevel(profile, count)) / Math.log(2.0);
        return Math.min(MAX_RANGE_FACTOR, 1.0 + RANGE_PER_DOUBLING * doublings);
    }

    /** Audible range: the base range times the range scale and the size bonus. */
    public static double audibleRange(EmitterProfile profile, int count, double rangeScale) {
        return profile.baseRange() * rangeScale * rangeFactor(profile, count);
    }

    /**
     * Amplitude of a cluster at its distance: volume times base level and size level, attenuated over the
     * distance beyond half its extent.
     */
    public static double contribution(Cluster cluster, double rangeScale) {
        // The same effective distance as Acoustics.contribute: the part beyond half the extent,
        // never negative.
        double effective = Math.max(0, cluster.distance() - cluster.extent() / 2.0);
        double range = audibleRange(cluster.profile(), cluster.count(), rangeScale);
        return cluster.volume() * EmitterMix.BASE_LEVEL
            * sizeLevel(cluster.profile(), cluster.count())
            * Attenuation.gain(effective, range);
    }

    /** Normalised loudness of a whole mix: incoherent RMS sum of the contributions, capped at {@code 1}. */
    public static double gain(Cluster[] clusters, double rangeScale) {
        double power = 0;
        for (Cluster cluster : clusters) {
            double amplitude = contribution(cluster, rangeScale);
            power += amplitude * amplitude;
        }
        // Powers add, so amplitudes 0.6 and 0.8 give exactly 1.0; louder mixes are capped there.
        return Math.min(1.0, Math.sqrt(power));
    }
}
