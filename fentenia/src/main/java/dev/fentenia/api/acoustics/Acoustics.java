package dev.fentenia.api.acoustics;

import dev.fentenia.internal.acoustics.Attenuation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Turns clusters of emitters into per-band contributions positioned in 3D.
 *
 * <p>A cluster contributes from the point of its bounding box nearest the listener, with distance falloff,
 * air absorption, directivity around its aim and occlusion applied per band.
 * {@link #splitStereo(Cluster, Contribution, Vec)} divides a stereo cluster into a left and a right half,
 * each placed on its own half of the box.
 *
 * <p>{@link #merge} keeps the strongest contributions and folds the rest into one at their power-weighted
 * centroid; {@link #coherenceCorrection} and {@link #limit} adjust a whole frame.
 */
public final class Acoustics {
    private Acoustics() {
    }

    /** Simple 3D vector, independent of Minecraft's vector class. */
    public record Vec(double x, double y, double z) {
        public double distanceTo(Vec o) {
            return Math.sqrt(sq(x - o.x) + sq(y - o.y) + sq(z - o.z));
        }

        private static double sq(double v) {
            return v * v;
        }
    }

    /** A cluster handed to the allocator: its profile, size, level and physical extent. */
    public record Cluster(EmitterProfile profile, int count, int extent, double volume,
                          int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                          int facingX, int facingZ, double[] bandGain, double delayMs,
                          int tiltDegrees, int yawDegrees) {
        /** No per-band gain, no delay, level along the facing. */
        public Cluster(EmitterProfile profile, int count, int extent, double volume,
                       int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int facingX, int facingZ) {
            // Unit gain on all three bands, no delay, no tilt or yaw offset.
            this(profile, count, extent, volume, minX, minY, minZ, maxX, maxY, maxZ, facingX, facingZ,
                new double[]{1, 1, 1}, 0.0, 0, 0);
        }

        public Cluster(EmitterProfile profile, int count, int extent, double volume,
                       int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int facingX, int facingZ,
                       double[] bandGain, double delayMs) {
            this(profile, count, extent, volume, minX, minY, minZ, maxX, maxY, maxZ, facingX, facingZ,
                bandGain, delayMs, 0, 0);
        }

        /**
         * Bounds are inclusive, so a single layer has height 1.
         */
        int height() {
            return maxY - minY + 1;
        }

        /** The effective aim: block facing plus the yaw offset, pitched by the tilt offset and the
         *  profile's slope, with the pitch capped at 90 degrees. */
        public Vec aim() {
            double yaw = Math.toRadians(yawDegrees);
            // Only the upper end is capped; example: tilt 30 plus slope 15 gives 45 degrees, aim Y
            // = sin 45 ≈ 0.71.
            double tilt = Math.toRadians(Math.min(90, tiltDegrees + profile.slopeDegrees()));
            // Horizontal facing rotated by the yaw offset toward its right-hand vector.
            double rightX = facingZ, rightZ = -facingX;
            double hx = facingX * Math.cos(yaw) + rightX * Math.sin(yaw);
            double hz = facingZ * Math.cos(yaw) + rightZ * Math.sin(yaw);
            // The aim has length 1 whenever (facingX, facingZ) does.
            return new Vec(hx * Math.cos(tilt), Math.sin(tilt), hz * Math.cos(tilt));
        }

        /** Centre of the bounding box, the origin for directivity angles. */
        Vec center() {
            // The box spans min to max + 1; example: minX 2, maxX 4 gives centre 3.5.
            return new Vec((minX + maxX + 1) / 2.0, (minY + maxY + 1) / 2.0, (minZ + maxZ + 1) / 2.0);
        }
    }

    /** Which ear a contribution is routed to. */
    public enum Channel {
        BOTH, LEFT, RIGHT
    }

    /**
     * One positioned source, one amplitude per band.
     * {@code id} is the group id, or {@link #MERGED} for a contribution that stands for several sources;
     * {@code drive} is the headroom fed into the mixer and {@code delayMs} the arrival delay.
     */
    public record Contribution(Vec position, double[] amplitude, long id, Channel channel, double drive, double delayMs) {
        /**
         * Distinct from -1, which the shorter constructors use for a contribution with no group id
         * yet.
         */
        public static final long MERGED = Long.MIN_VALUE;

        public Contribution(Vec position, double[] amplitude, long id, Channel channel, double drive) {
            this(position, amplitude, id, channel, drive, 0.0);
        }

        public Contribution(Vec position, double[] amplitude, long id, Channel channel) {
            this(position, amplitude, id, channel, 1.0, 0.0);
        }

        public Contribution(Vec position, double[] amplitude, long id) {
            this(position, amplitude, id, Channel.BOTH, 1.0, 0.0);
        }

        public Contribution(Vec position, double[] amplitude) {
            this(position, amplitude, -1, Channel.BOTH, 1.0, 0.0);
        }

        /** Same contribution under a (re-)assigned group id. */
        public Contribution withId(long newId) {
            return new Contribution(position, amplitude, newId, channel, drive, delayMs);
        }

        public double power(Band band) {
            return amplitude[band.ordinal()] * amplitude[band.ordinal()];
        }

        public double power() {
            double total = 0;
            for (Band band : Band.values()) total += power(band);
            return total;
        }
    }

    /** The point of the cluster's bounding box nearest the listener. */
    public static Vec nearestPoint(Cluster c, Vec listener) {
        // The upper bound is max + 1 because the last block fills [max, max + 1); a listener
        // inside the box gets its own position back.
        return new Vec(Math.clamp(listener.x(), c.minX(), c.maxX() + 1),
            Math.clamp(listener.y(), c.minY(), c.maxY() + 1),
            Math.clamp(listener.z(), c.minZ(), c.maxZ() + 1));
    }

    /** The whole cluster as one source at its nearest point to the listener. */
    public static Contribution contribute(Cluster c, Vec listener, double rangeScale, double[] occlusion) {
        Vec nearest = nearestPoint(c, listener);
        double distance = nearest.distanceTo(listener);
        // Example: distance 5 and extent 4 give effective distance 3; distances within half the
        // extent give 0.
        double effective = Math.max(0, distance - c.extent() / 2.0);
        double range = EmitterMix.audibleRange(c.profile(), c.count(), rangeScale);
        double reach = Attenuation.gain(effective, range);
        double[] amplitude = new double[Band.COUNT];
        // With no reach every band stays 0 and the aim and directivity are not computed.
        if (reach > 0) {
            Vec aim = c.aim();
            double[] cosines = cosinesToListener(c, aim, listener);
            for (Band band : Band.values()) {
                amplitude[band.ordinal()] = c.volume() * EmitterMix.BASE_LEVEL
                    * c.profile().response(band) * Medium.coupling(band, c.count()) * reach
                    * Medium.airAbsorption(band, effective)
                    * c.profile().directivity(band, cosines[0], cosines[1], c.height())
                    * c.bandGain()[band.ordinal()]
                    * occlusion[band.ordinal()];
            }
        }
        // Drive is the volume but never below 1.
        return new Contribution(nearest, amplitude, -1, Channel.BOTH, Math.max(1, c.volume()), c.delayMs());
    }

    /**
     * The cosines {@code {horizontal, vertical}} of the angle between the cluster's aim and the direction
     * from its centre to the listener. The vertical part compares elevation angles rather than raw Y
     * components.
     */
    private static double[] cosinesToListener(Cluster c, Vec aim, Vec listener) {
        Vec center = c.center();
        double dx = listener.x() - center.x(), dy = listener.y() - center.y(), dz = listener.z() - center.z();
        double horizontal = Math.hypot(dx, dz);
        double aimHorizontal = Math.hypot(aim.x(), aim.z());
        // A listener at the centre is taken as on-axis on both planes.
        if (horizontal < 1.0E-6 && Math.abs(dy) < 1.0E-6) return new double[]{1.0, 1.0};
        // Near the vertical axis the horizontal direction is undefined: treat as on-axis (cos = 1)
        // rather than NaN.
        double cosH = horizontal < 1.0E-6 || aimHorizontal < 1.0E-6
            ? 1.0 : (dx * aim.x() + dz * aim.z()) / (horizontal * aimHorizontal);
        // Example: a level aim and a listener 45 degrees above it give a vertical cosine of cos 45
        // ≈ 0.71.
        double elevation = Math.atan2(dy, horizontal);
        double aimElevation = Math.atan2(aim.y(), aimHorizontal);
        return new double[]{cosH, Math.cos(elevation - aimElevation)};
    }

    /**
     * Splits a stereo contribution into two half-cluster contributions, one per ear, each placed on its own
     * half of the box at half the power. Profiles that do not split stereo, and clusters less than two
     * blocks wide, are returned whole.
     *
     * <p>The split runs along Z when the cluster faces along X, otherwise along X.
     */
    public static List<Contribution> splitStereo(Cluster c, Contribution whole, Vec listener) {
        if (!c.profile().splitsStereo()) return List.of(whole);
        // A cluster facing along X is split along Z, any other along X.
        boolean alongZ = c.facingX() != 0;
        int width = alongZ ? c.maxZ() - c.minZ() + 1 : c.maxX() - c.minX() + 1;
        if (width < 2) return List.of(whole);

        // The cluster's left, expressed on the split axis, together with its footprint on that axis.
        double leftAlong = alongZ ? c.facingX() : -c.facingZ();
        double lo = alongZ ? c.minZ() : c.minX();
        double hi = (alongZ ? c.maxZ() : c.maxX()) + 1;
        double mid = (lo + hi) / 2.0;
        // A yaw offset that turns the cluster away (cos < 0) swaps the sides.
        boolean leftIsUpper = leftAlong > 0;
        // cos < 0 holds for yaw offsets beyond ±90 degrees.
        if (Math.cos(Math.toRadians(c.yawDegrees())) < 0) leftIsUpper = !leftIsUpper;

        // Each half carries half of the power.
        double[] amplitude = new double[Band.COUNT];
        // sqrt(0.5) ≈ 0.707 on amplitude halves the power, so the two halves together carry the
        // whole power.
        for (int i = 0; i < amplitude.length; i++) amplitude[i] = whole.amplitude()[i] * Math.sqrt(0.5);

        Contribution lower = new Contribution(halfPoint(c, listener, alongZ, lo, mid),
            amplitude, whole.id(), leftIsUpper ? Channel.RIGHT : Channel.LEFT, whole.drive(), whole.delayMs());
        Contribution upper = new Contribution(halfPoint(c, listener, alongZ, mid, hi),
            amplitude.clone(), whole.id(), leftIsUpper ? Channel.LEFT : Channel.RIGHT, whole.drive(), whole.delayMs());
        return List.of(lower, upper);
    }

    /**
     * Clamps the listener into the half-box: the given span on the split axis, the full box on the
     * others.
     */
    private static Vec halfPoint(Cluster c, Vec listener, boolean alongZ, double from, double to) {
        return new Vec(
            Math.clamp(listener.x(), alongZ ? c.minX() : from, alongZ ? c.maxX() + 1 : to),
            Math.clamp(listener.y(), c.minY(), c.maxY() + 1),
            Math.clamp(listener.z(), alongZ ? from : c.minZ(), alongZ ? to : c.maxZ() + 1));
    }

    /**
     * Keeps at most {@code max} contributions: the strongest {@code max - 1} by total power stay, the rest
     * are merged into one contribution at their power-weighted centroid with the summed power per band.
     */
    public static List<Contribution> merge(List<Contribution> contributions, int max) {
        List<Contribution> sorted = new ArrayList<>(contributions);
        sorted.sort(Comparator.comparingDouble((Contribution c) -> c.power()).reversed());
        // At or under the limit the sorted copy is returned unmerged; above it, max must be at
        // least 1.
        if (sorted.size() <= max) return sorted;

        List<Contribution> result = new ArrayList<>(sorted.subList(0, max - 1));
        double x = 0, y = 0, z = 0, weight = 0;
        double[] power = new double[Band.COUNT];
        for (Contribution c : sorted.subList(max - 1, sorted.size())) {
            double w = c.power();
            x += c.position().x() * w;
            y += c.position().y() * w;
            z += c.position().z() * w;
            weight += w;
            for (Band band : Band.values()) power[band.ordinal()] += c.power(band);
        }
        List<Contribution> rest = sorted.subList(max - 1, sorted.size());
        // When all merged sources are silent the centroid is undefined, so the loudest of them
        // gives the position.
        Vec centre = weight > 0 ? new Vec(x / weight, y / weight, z / weight) : rest.get(0).position();
        double[] amplitude = new double[Band.COUNT];
        // Power adds, not amplitude: amplitudes 0.3 and 0.4 merge to sqrt(0.09 + 0.16) = 0.5.
        for (int i = 0; i < amplitude.length; i++) amplitude[i] = Math.sqrt(power[i]);
        // The merged part takes the loudest headroom of the sources it replaced and their power-weighted
        // delay.
        double drive = 1;
        double delay = 0;
        for (Contribution c : rest) {
            drive = Math.max(drive, c.drive());
            // With zero total power every source weighs equally, giving a plain mean of the
            // delays.
            delay += weight > 0 ? c.delayMs() * c.power() / weight : c.delayMs() / rest.size();
        }
        result.add(new Contribution(centre, amplitude, Contribution.MERGED, Channel.BOTH, drive, delay));
        return result;
    }

    /**
     * Per-band correction from a coherent amplitude sum to an incoherent power sum:
     * {@code sqrt(sum power) / sum amplitude}, in (0, 1]; 1 when a band has no amplitude.
     * For n equal contributions this is {@code 1/sqrt(n)}.
     */
    public static double[] coherenceCorrection(List<Contribution> contributions) {
        double[] factor = new double[Band.COUNT];
        for (Band band : Band.values()) {
            double amplitudes = 0, powers = 0;
            for (Contribution c : contributions) {
                amplitudes += c.amplitude()[band.ordinal()];
                powers += c.power(band);
            }
            // Example: two amplitudes of 0.5 give sqrt(0.5) / 1 ≈ 0.707 = 1/sqrt(2).
            factor[band.ordinal()] = amplitudes > 0 ? Math.sqrt(powers) / amplitudes : 1.0;
        }
        return factor;
    }

    /**
     * Scales a complete frame down when any band's total power exceeds full scale. The same scale is applied
     * to every band and contribution, preserving spectral balance.
     */
    public static List<Contribution> limit(List<Contribution> contributions) {
        double worst = 0;
        for (Band band : Band.values()) {
            double total = 0;
            for (Contribution c : contributions) total += c.power(band);
            worst = Math.max(worst, total);
        }
        // Under full scale the input list itself is returned, not a copy.
        if (worst <= 1.0) return contributions;
        // Example: a worst band power of 4 gives a scale of 0.5, bringing that band to power 1.
        double scale = 1.0 / Math.sqrt(worst);
        List<Contribution> result = new ArrayList<>(contributions.size());
        for (Contribution c : contributions) {
            double[] amplitude = new double[Band.COUNT];
            for (int i = 0; i < amplitude.length; i++) amplitude[i] = c.amplitude()[i] * scale;
            result.add(new Contribution(c.position(), amplitude, c.id(), c.channel(), c.drive(), c.delayMs()));
        }
        return result;
    }
}
