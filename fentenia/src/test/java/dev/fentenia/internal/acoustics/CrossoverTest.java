package dev.fentenia.internal.acoustics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CrossoverTest {
    /** For a steady sine of {@code hz}, each band's power and the power of their sum, relative to the input's. */
    private static double[] shares(double hz) {
        Crossover crossover = new Crossover(44100);
        float[] bands = new float[3];
        double[] power = new double[4];
        double input = 0;
        for (int i = 0; i < 44100; i++) {
            float x = (float) Math.sin(2 * Math.PI * hz * i / 44100);
            crossover.process(x, bands, 0);
            if (i < 22050) continue; // the filters settle first
            input += x * x;
            for (int b = 0; b < 3; b++) power[b] += bands[b] * bands[b];
            power[3] += Math.pow(bands[0] + bands[1] + bands[2], 2);
        }
        for (int b = 0; b < 4; b++) power[b] /= input;
        return power;
    }

    @Test
    void thePartsAddBackToTheInputsLevelAndEachBandHoldsItsRange() {
        double[] hz = {50, 1000, 10000};
        for (int band = 0; band < 3; band++) {
            double[] shares = shares(hz[band]);
            assertEquals(1, shares[3], 1e-3);
            assertEquals(1, shares[band], 0.03);
        }
        // At an edge the two bands beside it take half the amplitude each, a quarter of the power.
        double[] edge = shares(150);
        assertEquals(0.25, edge[0], 0.01);
        assertEquals(0.25, edge[1], 0.01);
    }
}
