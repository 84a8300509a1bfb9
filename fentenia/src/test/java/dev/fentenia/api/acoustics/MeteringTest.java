/*
 * Checks how Metering turns per-band amplitudes into levels: incoherent summing at a listener,
 * decibels on a 108 dB full scale with a 30 dB floor, zone thresholds, and the spread of three
 * bands over a 31-value spectrum.
 */
package dev.fentenia.api.acoustics;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import org.junit.jupiter.api.Test;

class MeteringTest {
    @Test
    void levelAtSumsClustersIncoherentlyThenScalesByMaster() {
        Acoustics.Vec listener = new Acoustics.Vec(0.5, 0.5, 10.5);
        double[] one = Acoustics.contribute(AcousticsTest.BLOCK, listener, 1, new double[]{1, 1, 1}).amplitude();
        double[] level = Metering.levelAt(List.of(AcousticsTest.BLOCK, AcousticsTest.BLOCK), listener, 1, 0.5);
        // Two identical clusters sum by power, giving sqrt(2) times one, and then the master 0.5
        // scales the result.
        for (int b = 0; b < Band.COUNT; b++) assertEquals(Math.sqrt(2) * one[b] * 0.5, level[b], 1e-12);
    }

    @Test
    void decibelsAndFloor() {
        assertEquals(108, Metering.bandDb(1), 1e-12);
        assertEquals(108 + 20 * Math.log10(0.5), Metering.bandDb(0.5), 1e-12);
        // 108 − 100 = 8 dB would be below the floor, so 30 is returned; 0 gives 30 too.
        assertEquals(30, Metering.bandDb(1e-5));
        assertEquals(30, Metering.bandDb(0));
        // Two bands at full scale add as powers: 108 + 10·log10(2), about 111 dB.
        assertEquals(108 + 10 * Math.log10(2), Metering.totalDb(new double[]{1, 1, 0}), 1e-12);
        assertEquals(30, Metering.totalDb(new double[3]));
    }

    @Test
    void zoneBoundariesFallInTheLouderZone() {
        double[] bounds = {60, 85, 95, 105};
        for (int i = 0; i < bounds.length; i++) {
            assertEquals(Metering.Zone.values()[i], Metering.zone(bounds[i] - 0.01));
            // A level exactly on a bound, such as 85, is already in the next zone.
            assertEquals(Metering.Zone.values()[i + 1], Metering.zone(bounds[i]));
        }
    }

    @Test
    void spectrumSpreadsBandsThroughCrossovers() {
        assertEquals(0.5, Metering.bandShare(Band.LOW_MID_HZ)[0], 1e-12);
        assertEquals(0.5, Metering.bandShare(Band.MID_HIGH_HZ)[2], 1e-12);
        double[] flat = Metering.spectrum(new double[]{1, 1, 1});
        assertEquals(31, flat.length);
        for (double db : flat) assertEquals(108, db, 0.001);
        double[] low = Metering.spectrum(new double[]{1, 0, 0});
        assertEquals(108, low[0], 0.01);
        assertEquals(30, low[30]);
    }
}
