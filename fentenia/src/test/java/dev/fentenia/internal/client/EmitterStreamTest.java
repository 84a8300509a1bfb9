/*
 * Tests EmitterStream by queueing six-value frames, of which the shape keeps only the first, and
 * reading back mono 16-bit PCM. A dry stream, one with no reverb, passes samples through the
 * effect unit the factory makes, and drops or recreates that unit as effects switch off and on. A
 * wet stream runs its reverb, and the factory is never called even with an active effect. The last
 * test checks the dry stream's distortion at a drive of 4.
 */
package dev.fentenia.internal.client;

import static org.junit.jupiter.api.Assertions.*;

import dev.fentenia.api.acoustics.Reverb;
import dev.fentenia.api.effects.Effect;
import dev.fentenia.api.effects.EffectFactory;
import dev.fentenia.api.effects.EffectUnit;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class EmitterStreamTest {
    record Fx(boolean active, int type, int amount, int p1, int p2) implements Effect {
    }

    private final List<Integer> created = new ArrayList<>();
    /** Every unit halves the signal; each creation is noted as type * 100_000 + rate. */
    private final EffectFactory halving = (type, rate) -> {
        // With type 7 and rate 44100 the note is 744_100.
        created.add(type * 100_000 + rate);
        return new EffectUnit() {
            public void tune(int amount, int p1, int p2, double beatSamples) {
            }

            public float process(float in) {
                return in * 0.5f;
            }
        };
    };

    /** Queues {@code frames} frames with {@code value} on the first channel, and reads them back as PCM. */
    private static ByteBuffer play(EmitterStream stream, int frames, float value) {
        float[] bands = new float[frames * 6];
        for (int i = 0; i < frames; i++) bands[i * 6] = value;
        stream.queue().offer(bands, 0);
        // The read asks for two bytes per frame, so getShort(i * 2) reads frame i.
        return stream.method_19720(frames * 2);
    }

    private static EmitterStream stream(Reverb reverb, EffectFactory effects) {
        EmitterStream stream = new EmitterStream(reverb, effects);
        stream.shape(new float[]{1, 0, 0, 0, 0, 0});
        return stream;
    }

    @Test
    void dryStreamRunsItsEffectUnit() {
        EmitterStream dry = stream(null, halving);
        Effect fx = new Fx(true, 7, 0, 0, 0);
        dry.fx(fx, Effect.NONE, 100);
        // Halved, 0.4 becomes 0.2, and 0.2 × 32767 = 6553.4 truncates to 6553.
        assertEquals(6553, play(dry, 2, 0.4f).getShort(2));
        play(dry, 2, 0.4f);
        // Only one unit was created across both plays, so the stream keeps its unit while the
        // effect stays on.
        assertEquals(List.of(744_100), created);
        // Switched off the unit goes; switched on again a fresh one is made.
        dry.fx(Effect.NONE, Effect.NONE, 100);
        // Without a unit, 0.4 × 32767 = 13106.8 comes out as 13106.
        assertEquals(13106, play(dry, 2, 0.4f).getShort(0));
        // An active effect in the second argument brings a unit back too, and that makes a second
        // creation.
        dry.fx(Effect.NONE, fx, 100);
        assertEquals(6553, play(dry, 2, 0.4f).getShort(0));
        assertEquals(2, created.size());
    }

    @Test
    void wetStreamGetsReverbWithoutEffects() {
        EmitterStream wet = stream(new Reverb(44100, false), halving);
        wet.fx(new Fx(true, 7, 0, 0, 0), Effect.NONE, 100);
        wet.drive(4);
        ByteBuffer out = play(wet, 2205, 0.4f);
        Reverb twin = new Reverb(44100, false);
        // Matching a fresh reverb set to 1.0 s and 0.3, sample by sample, shows that neither the
        // drive nor the halving unit touched the wet path.
        twin.configure(1.0, 0.3);
        short[] expected = new short[2205], actual = new short[2205];
        for (int i = 0; i < 2205; i++) {
            expected[i] = (short) (Math.clamp(twin.process(0.4f), -1f, 1f) * Short.MAX_VALUE);
            actual[i] = out.getShort(i * 2);
        }
        assertArrayEquals(expected, actual);
        assertNotEquals(0, actual[2204]);
        assertTrue(created.isEmpty());
    }

    @Test
    void dryStreamDistortsAtItsDrive() {
        EmitterStream dry = stream(null, EffectFactory.NONE);
        dry.drive(4);
        // The expected value, 1 + 0.3·tanh(1/0.3) ≈ 1.299 divided by 4, is about 0.325, or roughly
        // 10643 as a short.
        assertEquals((1 + 0.3 * Math.tanh(1 / 0.3)) / 4 * Short.MAX_VALUE, play(dry, 1, 0.5f).getShort(0), 1);
    }
}
