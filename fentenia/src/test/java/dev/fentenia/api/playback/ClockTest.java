/*
 * Checks the clock maths: the offset ClientClock takes from replies, TrackClock's position with
 * loops, rate and successor, and TransportTimeline's capped position.
 */
package dev.fentenia.api.playback;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ClockTest {
    @Test
    void clientClockTakesFirstReplyThenMovesAtMostTwoMs() {
        ClientClock clock = new ClientClock();
        clock.receive(ClientClock.local() + 1_000, 0);
        clock.receive(ClientClock.local() - 6_000, 0);
        // Neither reply counts: one claims to be sent 1 s ahead of now, the other took 6 s.
        assertFalse(clock.ready());

        long sent = ClientClock.local();
        clock.receive(sent, sent + 50_000);
        assertTrue(clock.ready());
        // serverTimeAt(0) is the offset itself, about 50 000 ms from the first reply.
        double first = clock.serverTimeAt(0);
        assertEquals(50_000, first, 5);
        clock.receive(ClientClock.local(), ClientClock.local() + 60_000);
        // This reply asks for 10 000 ms more, but the offset moves by only 2 ms.
        assertEquals(first + 2, clock.serverTimeAt(0), 1e-9);
        // A round trip more than 20 ms over the best one leaves the offset alone.
        clock.receive(ClientClock.local() - 100, 0);
        assertEquals(first + 2, clock.serverTimeAt(0), 1e-9);
    }

    @Test
    void trackClockWrapsOnlyPastTheLoopEnd() {
        TrackClock loop = new TrackClock(0, 0, TrackClock.NORMAL, 10_000, 30_000);
        assertEquals(9_000, loop.positionAt(9_000));
        // At the loop end of 30 000 the position has already wrapped back to 10 000.
        assertEquals(10_000, loop.positionAt(30_000));
        assertEquals(15_000, loop.positionAt(35_000));
        // In a 20 000 ms loop, a difference of 19 000 ms reads as 1 000 behind.
        assertEquals(-1_000, loop.wrapDifference(19_000));
        assertEquals(1_000, loop.wrapDifference(-19_000));
        assertEquals(5_000, loop.wrapDifference(5_000));
        assertEquals(19_000, new TrackClock(0, 0, TrackClock.NORMAL).wrapDifference(19_000));
    }

    @Test
    void trackClockRateAndSuccessor() {
        TrackClock fast = new TrackClock(10_000, 5_000, 1500, 0, 20_000);
        // 5 000 + 2 000 ms × 1.5 = 8 000, and serverTimeAt inverts it.
        assertEquals(8_000, fast.positionAt(12_000), 1e-9);
        assertEquals(12_000, fast.serverTimeAt(8_000), 1e-9);
        // The successor starts at the server time the track reached 8 000, at position 0 and the
        // same rate, with no loop.
        assertEquals(new TrackClock(12_000, 0, 1500), fast.followedBy(8_000));
    }

    @Test
    void transportTimelineAdvancesWithTempoUpToItsCap() {
        // 1 000 ms plus 44 100 samples, which is 1 s at 44.1 kHz, times tempo 1.5 gives 2 500.
        assertEquals(2_500, TransportTimeline.position(1_000, 44_100, 1.5));
        assertEquals(TransportTimeline.MAX_POSITION_MS, TransportTimeline.position(21_599_990, 44_100, 1));
    }
}
