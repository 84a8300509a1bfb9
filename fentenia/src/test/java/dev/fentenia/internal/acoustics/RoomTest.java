/*
 * Checks Room.estimate against the Sabine formula, using ray hit distances and wall absorptions
 * with 40 as the miss distance. It also covers the DEAD room for open or empty input, the size and
 * absorption floors and the 5 s cap. A last test checks that Reverb's impulse tail loses 60 dB per
 * rt60.
 */
package dev.fentenia.internal.acoustics;

import static org.junit.jupiter.api.Assertions.*;

import dev.fentenia.api.acoustics.Reverb;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class RoomTest {
    private static double[] filled(int n, double value) {
        double[] a = new double[n];
        Arrays.fill(a, value);
        return a;
    }

    @Test
    void closedRoomDecaysBySabine() {
        // With 24 hits at distance 6, the volume-to-surface term is 6 / 3 = 2, giving rt60 = 0.161
        // × 2 / 0.2 = 1.61 s.
        Room room = Room.estimate(filled(24, 6), filled(24, 0.2), 40);
        assertEquals(0.161 * 2 / 0.2, room.rt60(), 1e-12);
        assertEquals(0.45 * (0.3 + room.rt60() / 3), room.wet(), 1e-12);
        // This fits damping = 0.2 + 0.8 × absorption: 0.2 + 0.16 = 0.36.
        assertEquals(0.36, room.damping(), 1e-12);
    }

    @Test
    void openRaysFloorsAndCaps() {
        assertSame(Room.DEAD, Room.estimate(filled(24, 40), new double[24], 40));
        assertSame(Room.DEAD, Room.estimate(new double[0], new double[0], 40));
        // 18 of 24 hit (a NaN counts as a miss): open 0.25, absorbing 0.4.
        double[] distances = filled(24, 6);
        Arrays.fill(distances, 0, 5, 40);
        distances[5] = Double.NaN;
        // Six of 24 rays are open, a share of 0.25. The mean absorption becomes 0.75 × 0.2 + 0.25
        // × 1 = 0.4, and wet is scaled by 0.75² = 0.5625.
        Room partly = Room.estimate(distances, filled(24, 0.2), 40);
        assertEquals(0.805, partly.rt60(), 1e-12);
        assertEquals(0.45 * 0.5625 * (0.3 + 0.805 / 3), partly.wet(), 1e-12);
        // Size and absorption floors (1 block, 0.1), then the 5 s cap.
        assertEquals(0.161 / 3 / 0.1, Room.estimate(filled(4, 0.5), new double[4], 40).rt60(), 1e-12);
        // Distance 39 still counts as a hit. The floored absorption gives 0.161 × 13 / 0.1 ≈ 20.9
        // s, which the cap cuts to 5.
        assertEquals(5, Room.estimate(filled(4, 39), new double[4], 40).rt60());
    }

    /** Impulse response energy in [0.2, 0.3) s and [0.7, 0.8) s, with no damping. */
    private static double[] tail(double rt60) {
        Reverb reverb = new Reverb(44100, false);
        reverb.configure(rt60, 0);
        double[] energy = new double[2];
        // This is one impulse at sample 0. Windows 8820–13230 and 30870–35280 are 0.2–0.3 s and
        // 0.7–0.8 s at 44100 Hz.
        for (int i = 0; i < 35280; i++) {
            double s = reverb.process(i == 0 ? 1 : 0);
            if (i >= 8820 && i < 13230) energy[0] += s * s;
            if (i >= 30870) energy[1] += s * s;
        }
        return energy;
    }

    @Test
    void reverbTailFallsSixtyDbPerRt60() {
        for (double rt60 : new double[]{1, 2}) {
            double[] e = tail(rt60);
            // The windows are 0.5 s apart, so the drop is 30 / rt60 dB: 30 dB at 1 s, 15 dB at 2
            // s.
            assertEquals(30 / rt60, 10 * Math.log10(e[0] / e[1]), 0.5);
        }
    }
}
