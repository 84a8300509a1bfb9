package dev.fentenia.internal.client;

import dev.fentenia.api.acoustics.Reverb;
import dev.fentenia.api.effects.Effect;
import dev.fentenia.api.effects.EffectFactory;
import dev.fentenia.api.effects.EffectUnit;
import dev.fentenia.internal.acoustics.Distortion;
import dev.fentenia.internal.sync.AudioQueue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;

import net.minecraft.class_4234;

/**
 * A live stream: reads bands from the {@link AudioQueue}, mixes them down with the blended
 * shaping, then applies either the reverb or the distortion. A {@link #close()} silences
 * immediately, never draining.
 */
public final class EmitterStream implements class_4234 {

    /** 50ms — the largest buffer returned for one decode call. */
    private static final int MAX_CHUNK_FRAMES = 2205;

    private static final int N = AudioChunk.CHANNELS;
    /**
     * Each queued frame holds N band values, left bands first and then right.
     */
    private final AudioQueue queue = new AudioQueue(N);
    private volatile float[] target = new float[N];
    // Last applied shape, ramped buffer by buffer toward the target (first buffer snaps).
    private final float[] applied = new float[N];
    private boolean appliedKnown;
    private volatile boolean closed;
    private volatile float drive = 1.0f;
    private volatile double reverbTime = 1.0, reverbDamping = 0.3;
    private final Reverb reverb;          // null in dry mode: distortion instead of reverb
    /** The beat and colour effects selected for this stream. */
    private volatile Effect beatFx = Effect.NONE, colorFx = Effect.NONE;
    /** The beat length in frames, passed to the effect units. */
    private volatile double beatFrames = 33_075;
    /** The current effect units, rebuilt when the selected type changes. */
    private EffectUnit beatUnit, colorUnit;
    private int beatType = -1, colorType = -1;
    private final EffectFactory effects;

    /**
     * A stream with wet (reverberant) or, when {@code reverb} is null, dry (distorted) processing.
     * The factory creates the effect units.
     */
    public EmitterStream(Reverb reverb, EffectFactory effects) {
        this.reverb = reverb;
        this.effects = effects;
    }

    public AudioQueue queue() {
        return queue;
    }

    /** New shaping target — ramped across the next buffer so retargets never pop. */
    public void shape(float[] gains) {
        // The copy stops later writes to the caller's array from changing a buffer mid-ramp. The
        // array must hold at least N values.
        this.target = gains.clone();
    }

    /** Distortion intensity, at least 1. */
    public void drive(float intensity) {
        this.drive = Math.max(1.0f, intensity);
    }

    /** The effect selections plus the beat length in frames. */
    public void fx(Effect beat, Effect color, double beatLengthFrames) {
        this.beatFx = beat;
        this.colorFx = color;
        this.beatFrames = beatLengthFrames;
    }

    /** The reverb RT60/damping; unused on dry streams. */
    public void room(double rt60, double damping) {
        this.reverbTime = rt60;
        this.reverbDamping = damping;
    }

    @Override
    public AudioFormat method_19719() {
        // 16-bit signed little-endian mono at 44100 Hz, which matches the 2-byte putShort per
        // frame below.
        return new AudioFormat(44100.0F, 16, 1, true, false);
    }

    @Override
    public ByteBuffer method_19720(int requested) {
        if (closed) {
            return null;
        }
        // requested is in bytes; halving gives 16-bit mono frames, capped at 2205.
        float[] bands = queue.read(Math.min(MAX_CHUNK_FRAMES, requested / 2));
        if (bands == null) {
            return null;   // nothing buffered
        }
        int frames = bands.length / N;
        // The volatile fields are read once, so a whole buffer uses one consistent target and
        // drive.
        float[] goal = target;
        float push = drive;
        // Effects only run on dry streams; a reverb stream gets none.
        var beat = (reverb != null || !beatFx.active()) ? Effect.NONE : beatFx;
        var color = (reverb != null || !colorFx.active()) ? Effect.NONE : colorFx;
        // A unit is rebuilt only when the type changes, so its internal state carries across
        // buffers.
        if (beat.type() != beatType) {
            beatType = beat.type();
            beatUnit = beat.active() ? effects.create(beat.type(), 44100) : null;
        }
        if (color.type() != colorType) {
            colorType = color.type();
            colorUnit = color.active() ? effects.create(color.type(), 44100) : null;
        }
        // An inactive selection clears the unit and resets the type to -1, so a later selection
        // always builds a fresh unit.
        if (!beat.active()) { beatUnit = null; beatType = -1; }
        if (!color.active()) { colorUnit = null; colorType = -1; }
        if (beatUnit != null) {
            beatUnit.tune(beat.amount(), beat.p1(), beat.p2(), beatFrames);
        }
        if (colorUnit != null) {
            colorUnit.tune(color.amount(), color.p1(), color.p2(), beatFrames);
        }
        if (reverb != null) {
            reverb.configure(reverbTime, reverbDamping);
        }
        if (!appliedKnown) {   // first buffer snaps instead of ramping out of silence
            System.arraycopy(goal, 0, applied, 0, N);
            appliedKnown = true;
        }
        ByteBuffer out = ByteBuffer.allocateDirect(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            // t runs from 1/frames up to exactly 1. With 4 frames it takes 0.25, 0.5, 0.75 and 1,
            // so the last frame sits on the goal and the next buffer starts from there without a
            // jump.
            float t = (i + 1f) / frames;   // ramp ends at the new target
            float mixed = 0f;
            for (int c = 0; c < N; c++) {
                mixed += bands[i * N + c] * (applied[c] + (goal[c] - applied[c]) * t);
            }
            if (beatUnit != null) {
                mixed = beatUnit.process(mixed);
            }
            if (colorUnit != null) {
                mixed = colorUnit.process(mixed);
            }
            float sound = (reverb != null) ? reverb.process(mixed) : Distortion.process(mixed, push);
            // Clamped before scaling, so the output never wraps. -1 maps to -32767, never -32768.
            out.putShort((short) (Math.clamp(sound, -1f, 1f) * 32767));
        }
        // The ramp ended on the goal, so the next buffer ramps from here.
        System.arraycopy(goal, 0, applied, 0, N);
        return out.flip();
    }

    public void measure(int queued, int current, boolean playing, long wallMs) {
        // Measurements arriving after close are ignored.
        if (!closed) {
            queue.measure(queued, current, playing, wallMs);
        }
    }

    @Override
    public void close() {
        // Set before the queue is cleared; any read after this returns null instead of draining
        // buffered audio.
        closed = true;
        queue.clear();
    }
}
