/*
 * Checks three timing pieces with numbers traced by hand at 44.1 kHz: AudioQueue handing out
 * frames and turning device progress into a due time in ms, SyncController choosing between a
 * pitch nudge and a hard correction with a cooldown, and LoopBuffer mapping loop positions in ms
 * to frames.
 */
package dev.fentenia.internal.sync;

import static org.junit.jupiter.api.Assertions.*;

import dev.fentenia.internal.sync.SyncController.Decision;
import org.junit.jupiter.api.Test;

class SyncTest {
    /**
     * One frame at 44.1 kHz, about 0.0227 ms.
     */
    private static final double FRAME_MS = 1000.0 / 44100;

    /** Mono frames numbered from 1. */
    private static float[] ramp(int frames) {
        float[] samples = new float[frames];
        for (int i = 0; i < frames; i++) samples[i] = i + 1;
        return samples;
    }

    @Test
    void audioQueueHandsOutFramesAndMeasuresWhatIsHeard() {
        AudioQueue queue = new AudioQueue(1);
        // 882 frames are 20 ms, so the audio ends due at 1020 ms.
        queue.offer(ramp(882), 1000);
        assertArrayEquals(new float[]{1, 2}, queue.read(2));
        assertEquals(1000 + 2 * FRAME_MS, queue.nextDue(), 1e-9);
        assertEquals(439, queue.read(439).length);
        assertEquals(441, queue.read(10_000).length);
        assertNull(queue.read(1));
        assertEquals(1020, queue.lastEndDue(), 1e-9);
        queue.keepAlive(true);
        // With keepAlive, an empty queue hands out 882 frames of silence even for a request of
        // one, and silence moves no due time.
        assertArrayEquals(new float[882], queue.read(1));
        assertEquals(1020, queue.lastEndDue(), 1e-9);

        // Four buffers handed, three still at the device, 100 frames into the oldest of them.
        queue.measure(3, 100, true, 5);
        // The three buffers still queued are the 439 read after the first 2, the 441, and the
        // silence, so 100 frames into the oldest is frame 102.
        assertEquals(new AudioQueue.Measurement(1000 + 102 * FRAME_MS, 5, 102), queue.measurement());
        queue.measure(1, 200, true, 6);
        assertEquals(1020, queue.measurement().audibleDueMs(), 1e-9);
        queue.measure(1, 900, true, 7);
        // 900 exceeds the 882 frames that buffer holds, and no measurement results.
        assertNull(queue.measurement());
        queue.measure(1, 0, false, 8);
        assertNull(queue.measurement());
    }

    @Test
    void audioQueueEdits() {
        // With two channels, lengths count floats: 50 frames come back as 100.
        AudioQueue queue = new AudioQueue(2);
        queue.offer(new float[1], 0);
        assertNull(queue.read(1));
        queue.pushFrontSilence(3);
        assertEquals(0, queue.nextDue());
        queue.dropWaiting();

        queue.offer(new float[882 * 2], 1000);
        queue.read(100);
        queue.pushFrontSilence(50);
        // The pushed silence comes out alone, not joined to the audio behind it, and leaves the
        // due time at frame 100.
        assertEquals(50 * 2, queue.read(10_000).length);
        assertEquals(1000 + 100 * FRAME_MS, queue.nextDue(), 1e-9);
        assertEquals(441, queue.dropFront(441));
        assertEquals(1000 + 541 * FRAME_MS, queue.nextDue(), 1e-9);
        // 882 minus 100 read and 441 dropped leaves 341.
        assertEquals(341, queue.dropFront(10_000));

        queue.offer(new float[441 * 2], 0);
        // Of 441 frames, which is 10 ms, 221 go from the back and 220 stay.
        assertEquals(221, queue.dropBack(5));
        assertEquals(220, queue.bufferedFrames());
        assertEquals(220, queue.dropWaiting());
        queue.pushFrontSilence(10);
        // Pushed silence counts as buffered, and dropBack(0) leaves its 10 frames.
        assertEquals(0, queue.dropBack(0));
        assertEquals(10, queue.bufferedFrames());
    }

    @Test
    void syncControllerNudgesThenCorrectsHardWithCooldown() {
        SyncController sync = new SyncController();
        // An error of 20 lowers pitch by 0.5%, while -100 raises it by only 0.8%, not five times
        // as much.
        assertEquals(0.995, sync.update(20, 0).pitch(), 1e-12);
        assertEquals(1.008, sync.update(-100, 0).pitch(), 1e-12);
        assertEquals(Decision.NONE, sync.update(6, 0));
        // The hard correction at 1000 ms blocks another until 2000 ms; reset lifts that block, so
        // a small error nudges again.
        assertEquals(new Decision(1, 0, 200), sync.update(200, 1000));
        assertEquals(Decision.NONE, sync.update(-300, 1999));
        assertEquals(new Decision(1, 300, 0), sync.update(-300, 2000));
        sync.reset();
        assertEquals(1.005, sync.update(-20, 2000).pitch(), 1e-12);
        sync.holdOff(5000);
        // After holdOff(5000), an error that would nudge still gets NONE at 5999 ms.
        assertEquals(Decision.NONE, sync.update(20, 5999));
    }

    @Test
    void loopBufferMapsFramesAndCoversFromItsStart() {
        LoopBuffer loop = new LoopBuffer(1, 0, 10);
        assertEquals(441, loop.frames());
        // In a 10 ms loop of 441 frames, -2.5 wraps to 7.5 ms, which is 330.75 frames and reads as
        // 331; 9.9999 stays on frame 440 and 10 wraps to 0.
        assertEquals(331, loop.frameAt(-2.5));
        assertEquals(440, loop.frameAt(9.9999));
        assertEquals(0, loop.frameAt(10));
        assertEquals(10, loop.positionOf(441), 1e-12);

        loop.add(ramp(200), 5);
        assertEquals(0, loop.coverage());
        // Starting at -5 ms, 220 ramp frames fall before the loop, so value 221 lands on frame 0
        // and 221 frames are covered; frame 221 still holds the block added at 5 ms.
        loop.add(ramp(441), -5);
        assertEquals(221 / 441.0, loop.coverage(), 1e-12);
        assertArrayEquals(new float[]{221, 222}, loop.slice(0, 2));
        assertArrayEquals(new float[]{1}, loop.slice(221, 1));
        loop.add(ramp(441), 0);
        assertTrue(loop.complete());
        // Slices stop at the loop's end instead of wrapping.
        assertEquals(0, loop.slice(441, 5).length);
        assertArrayEquals(new float[]{441}, loop.slice(440, 5));
        // A loop whose start equals its end is refused.
        assertThrows(IllegalArgumentException.class, () -> new LoopBuffer(1, 10, 10));
    }
}
