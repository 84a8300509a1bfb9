/*
 * Checks the acoustic maths against a fixed profile whose beaming is 0, 1 and 2 by band.
 * Acoustics.contribute turns one cluster into a per-band amplitude at its nearest point, and
 * splitStereo divides a wide cluster between the ears. merge and limit fold and cap a list of
 * contributions, and the EmitterMix, Medium, Occlusion and PropagationDelay helpers are checked by
 * worked values.
 */
package dev.fentenia.api.acoustics;

import static org.junit.jupiter.api.Assertions.*;

import dev.fentenia.api.acoustics.Acoustics.Channel;
import dev.fentenia.api.acoustics.Acoustics.Cluster;
import dev.fentenia.api.acoustics.Acoustics.Contribution;
import dev.fentenia.api.acoustics.Acoustics.Vec;
import java.util.List;
import org.junit.jupiter.api.Test;

class AcousticsTest {
    /** Coupling 0.5, range 32, flat response; beaming 0 (low), 1 (mid), 2 (high). */
    static final EmitterProfile PROFILE = new EmitterProfile() {
        public double coupling() { return 0.5; }
        public double baseRange() { return 32; }
        public double response(Band band) { return 1; }
        public double beaming(Band band) { return band.ordinal(); }
    };
    /** One block at the origin facing +Z. */
    static final Cluster BLOCK = new Cluster(PROFILE, 1, 1, 1.0, 0, 0, 0, 0, 0, 0, 0, 1);

    /**
     * The unoccluded amplitude of BLOCK at a listener, used to compare directions and ranges.
     */
    private static double[] amp(Vec listener, double rangeScale) {
        return Acoustics.contribute(BLOCK, listener, rangeScale, new double[]{1, 1, 1}).amplitude();
    }

    @Test
    void contributeFromNearestPointWithFalloffAirAndOcclusion() {
        double[] occlusion = {1, 0.5, 0.25};
        Contribution c = Acoustics.contribute(BLOCK, new Vec(0.5, 0.5, 10.5), 1, occlusion);
        // Nearest point z = 1, 9.5 away, effective 9 past half the extent: gain 4/9.
        assertEquals(new Vec(0.5, 0.5, 1), c.position());
        for (Band b : Band.values()) {
            // Coupling 0.5 times distance gain 4/9 times air loss over 9 blocks times the band's
            // occlusion, so the high band is also scaled by 0.25.
            double expected = 0.5 * 4 / 9.0 * Medium.airAbsorption(b, 9) * occlusion[b.ordinal()];
            assertEquals(expected, c.amplitude()[b.ordinal()], 1e-12);
        }
    }

    @Test
    void directivityAndRange() {
        double[] front = amp(new Vec(0.5, 0.5, 10.5), 1);
        double[] behind = amp(new Vec(0.5, 0.5, -9.5), 1);
        double[] above = amp(new Vec(0.5, 10.5, 0.5), 1);
        // Behind the block, low (beaming 0) is unchanged, while mid and high (beaming 1 and 2)
        // both drop to 0.02 of their front value.
        assertArrayEquals(new double[]{front[0], front[1] * 0.02, front[2] * 0.02}, behind, 1e-12);
        // Straight above, at right angles to the facing, mid keeps 0.5 and high 0.25 of the front
        // value.
        assertArrayEquals(new double[]{front[0], front[1] * 0.5, front[2] * 0.25}, above, 1e-12);
        // Effective 39 is past range 32, but inside 64 before its fade.
        assertArrayEquals(new double[3], amp(new Vec(0.5, 0.5, 40.5), 1), 0);
        // With rangeScale 2 the low band is heard at 39 blocks, carrying only the coupling, the
        // 4/39 gain and air absorption.
        assertEquals(0.5 * 4 / 39.0 * Medium.airAbsorption(Band.LOW, 39), amp(new Vec(0.5, 0.5, 40.5), 2)[0], 1e-12);
    }

    @Test
    void splitStereoPutsEachEarOnItsHalf() {
        Cluster wide = new Cluster(PROFILE, 4, 4, 1.0, 0, 0, 0, 3, 0, 0, 0, 1);
        Vec listener = new Vec(-5, 0.5, 10);
        Contribution whole = Acoustics.contribute(wide, listener, 1, new double[]{1, 1, 1});
        List<Contribution> halves = Acoustics.splitStereo(wide, whole, listener);
        // With the listener off to the -X side, the left half's nearest point is x 0 and the right
        // half's is x 2, where the halves meet.
        assertEquals(new Vec(0, 0.5, 1), halves.get(0).position());
        assertEquals(new Vec(2, 0.5, 1), halves.get(1).position());
        assertEquals(List.of(Channel.LEFT, Channel.RIGHT), halves.stream().map(Contribution::channel).toList());
        // Splitting keeps the total power: the two halves' powers add up to the whole.
        assertEquals(whole.power(), halves.get(0).power() + halves.get(1).power(), 1e-12);

        Cluster turned = new Cluster(PROFILE, 4, 4, 1.0, 0, 0, 0, 3, 0, 0, 0, 1, new double[]{1, 1, 1}, 0, 0, 180);
        // The turned cluster, built with a last value of 180, swaps the ears, so its first half
        // goes RIGHT.
        assertEquals(Channel.RIGHT, Acoustics.splitStereo(turned, whole, listener).get(0).channel());
        // A one-block cluster is not split and comes back as a list holding just the given
        // contribution.
        assertEquals(List.of(whole), Acoustics.splitStereo(BLOCK, whole, listener));
    }

    @Test
    void mergeKeepsStrongestAndFoldsRestAtPowerCentre() {
        Contribution a = new Contribution(new Vec(0, 0, 0), new double[]{2, 0, 0}, 1);
        Contribution b = new Contribution(new Vec(10, 0, 0), new double[]{0.3, 0, 0}, 2, Channel.LEFT, 3, 10);
        Contribution c = new Contribution(new Vec(0, 0, 10), new double[]{0.4, 0, 0}, 3, Channel.RIGHT, 2, 20);
        List<Contribution> merged = Acoustics.merge(List.of(b, a, c), 2);
        // The strongest, a with amplitude 2, is kept as the very same object.
        assertSame(a, merged.get(0));
        Contribution rest = merged.get(1);
        // b and c are folded at their power-weighted centre: powers 0.09 and 0.16 out of 0.25 give
        // x = 10 × 0.36 = 3.6 and z = 10 × 0.64 = 6.4.
        assertEquals(0, new Vec(3.6, 0, 6.4).distanceTo(rest.position()), 1e-12);
        // Amplitudes add by power: sqrt(0.3² + 0.4²) = 0.5.
        assertArrayEquals(new double[]{0.5, 0, 0}, rest.amplitude(), 1e-12);
        assertEquals(Contribution.MERGED, rest.id());
        assertEquals(3, rest.drive());
        // The delay is power-weighted too: 0.36 × 10 + 0.64 × 20 = 16.4.
        assertEquals(16.4, rest.delayMs(), 1e-12);
        // With room for all three nothing is merged, and the list comes back loudest first.
        assertEquals(List.of(a, c, b), Acoustics.merge(List.of(b, a, c), 3));

        // Silent leftovers: the first of them gives the position, the delays a plain mean.
        Contribution first = new Contribution(new Vec(1, 2, 3), new double[3], 4, Channel.BOTH, 1, 30);
        Contribution second = new Contribution(new Vec(4, 5, 6), new double[3], 5, Channel.BOTH, 1, 10);
        Contribution silent = Acoustics.merge(List.of(a, first, second), 2).get(1);
        assertEquals(first.position(), silent.position());
        // The plain mean of 30 and 10 ms.
        assertEquals(20, silent.delayMs(), 1e-12);
    }

    @Test
    void coherenceCorrectionAndLimit() {
        Contribution x = new Contribution(new Vec(0, 0, 0), new double[]{0.5, 0.5, 0});
        Contribution y = new Contribution(new Vec(0, 0, 0), new double[]{0.5, 0, 0});
        // Low has two equal amplitudes of 0.5 and gets sqrt(0.5); mid has one and high none, and
        // both get 1.
        assertArrayEquals(new double[]{Math.sqrt(0.5), 1, 1}, Acoustics.coherenceCorrection(List.of(x, y)), 1e-12);

        List<Contribution> quiet = List.of(x, y);
        assertSame(quiet, Acoustics.limit(quiet));
        Contribution loud = new Contribution(new Vec(0, 0, 0), new double[]{2, 1, 0});
        // The whole vector is scaled by one factor, 1/2, so its loudest band ends at 1 and the
        // ratios between bands are kept.
        assertArrayEquals(new double[]{1, 0.5, 0}, Acoustics.limit(List.of(loud)).get(0).amplitude(), 1e-12);
    }

    @Test
    void emitterMixRangeAndGain() {
        // With 16 the factor is 1.5, and at 4096 it is exactly 2.0.
        assertEquals(1.5, EmitterMix.rangeFactor(PROFILE, 16), 1e-12);
        assertEquals(2.0, EmitterMix.rangeFactor(PROFILE, 1 << 12));
        // 32 × 1.5 × 2 = 96: the base range times the range factor for 16 times the scale 2.
        assertEquals(96, EmitterMix.audibleRange(PROFILE, 16, 2), 1e-9);
        EmitterMix.Cluster near = new EmitterMix.Cluster(PROFILE, 1, 0, 1.2, 2);
        EmitterMix.Cluster wide = new EmitterMix.Cluster(PROFILE, 1, 4, 1.6, 6);
        assertEquals(1.0, EmitterMix.gain(new EmitterMix.Cluster[]{near, wide}, 1), 1e-12);
        assertEquals(1.0, EmitterMix.gain(new EmitterMix.Cluster[]{near, wide, near}, 1));
        assertEquals(0, EmitterMix.gain(new EmitterMix.Cluster[]{new EmitterMix.Cluster(PROFILE, 1, 0, 1, 40)}, 1));
    }

    @Test
    void mediumOcclusionAndDelay() {
        assertEquals(8, Medium.coupling(Band.MID, 16), 1e-12);
        assertEquals(1, Medium.coupling(Band.LOW, 0));
        // Air loss at HIGH over 100 blocks is e^-3, and a negative distance gives no loss at all.
        assertEquals(Math.exp(-3), Medium.airAbsorption(Band.HIGH, 100), 1e-15);
        assertEquals(1, Medium.airAbsorption(Band.LOW, -5));

        var wood = Occlusion.Material.WOOD;
        // Two wood crossings give 0.88², 0.88 × 0.5 and 0.25 for low, mid and high.
        assertArrayEquals(new double[]{0.88 * 0.88, 0.88 * 0.5, 0.25}, Occlusion.along(List.of(wood, wood)), 1e-12);
        assertArrayEquals(new double[]{1, 1, 1}, Occlusion.along(List.of()), 0);

        // 34.3 blocks take 100 ms, that is 343 blocks per second; a negative distance gives 0, and
        // 1000 blocks are capped at 700 ms.
        assertEquals(100, PropagationDelay.delayMs(34.3), 1e-9);
        assertEquals(0, PropagationDelay.delayMs(-1));
        assertEquals(700, PropagationDelay.delayMs(1000));
        // follow moves at most 0.35 ms toward its target, up to 10.35 or down to 9.65, and lands
        // on a target that is within that step.
        assertEquals(10.35, PropagationDelay.follow(10, 12), 1e-12);
        assertEquals(9.65, PropagationDelay.follow(10, 8), 1e-12);
        assertEquals(10.1, PropagationDelay.follow(10, 10.1), 1e-12);
    }
}
