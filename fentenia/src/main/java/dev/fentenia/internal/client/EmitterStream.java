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

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4234;

/**
 * The {@link class_4234} behind one {@link EmitterSound}.
 *
 * <p>Reads band frames from its {@link AudioQueue}, mixes them down to mono 16-bit PCM with the current channel
 * gains, applies effects and either reverb or distortion, and hands the buffer to the sound engine.
 */
@Environment(EnvType.CLIENT)
public final class EmitterStream implements class_4234 {

	/**
	 * One buffer holds at most 2205 frames, which is 50 ms at 44.1 kHz.
	 */
	private static final int MAX_CHUNK_FRAMES = 2205;

	private static final int N = AudioChunk.CHANNELS;

	private final AudioQueue queue = new AudioQueue(N);

	private volatile float[] target = new float[N];

	private final float[] applied = new float[N];
	private boolean appliedKnown;
	private volatile boolean closed;
	private volatile float drive = 1;

	private volatile double reverbTime = 1.0;
	private volatile double reverbDamping = 0.3;
	private final Reverb reverb;

	private final EffectFactory effects;
	private volatile Effect beatFx = Effect.NONE;
	private volatile Effect colorFx = Effect.NONE;
	private volatile double beatFrames = 0.75 * 44100;
	private EffectUnit beatUnit;
	private EffectUnit colorUnit;
	private int beatType = -1;
	private int colorType = -1;

	public EmitterStream(Reverb reverb, EffectFactory effects) {
		this.reverb = reverb;
		this.effects = effects;
	}

	public AudioQueue queue() {
		return queue;
	}

	/** Sets the per-channel gains the next buffer ramps toward. */
	public void shape(float[] gains) {
		// The array is cloned and swapped whole, so a buffer never sees a half-updated set of
		// gains.
		target = gains.clone();
	}

	public void drive(float value) {
		// The floor of 1 means the drive can never scale the signal down before clipping.
		drive = Math.max(1, value);
	}

	public void fx(Effect beat, Effect color, double beatLengthFrames) {
		beatFx = beat;
		colorFx = color;
		beatFrames = beatLengthFrames;
	}

	public void room(double rt60, double damping) {
		reverbTime = rt60;
		reverbDamping = damping;
	}

	@Override
	public AudioFormat method_19719() {
		return new AudioFormat(44100.0F, 16, 1, true, false);
	}

	/** Mixes one buffer of mono 16-bit PCM from the queued band frames. */
	@Override
	public ByteBuffer method_19720(int requested) {
		if (closed) {
			return null; // closed: end of stream
		}

		// The request is in bytes, and each mono 16-bit frame takes 2.
		int want = Math.min(MAX_CHUNK_FRAMES, requested / 2);
		float[] bands = queue.read(want);
		if (bands == null) {
			return null; // nothing available to read
		}

		int frames = bands.length / N;
		// Each volatile is read once, so the whole buffer uses one target and one drive.
		float[] goal = target;
		float push = drive;

		// Effects only apply to streams without reverb.
		Effect beat = reverb == null && beatFx.active() ? beatFx : Effect.NONE;
		Effect color = reverb == null && colorFx.active() ? colorFx : Effect.NONE;

		// A unit is created only when the effect type changes, so its state carries across
		// buffers.
		if (beat.type() != beatType) {
			beatType = beat.type();
			beatUnit = beat.active() ? effects.create(beat.type(), 44100) : null;
		}
		if (color.type() != colorType) {
			colorType = color.type();
			colorUnit = color.active() ? effects.create(color.type(), 44100) : null;
		}
		// An inactive effect drops its unit and resets the type to -1, so reactivating it creates
		// a fresh unit.
		if (!beat.active()) {
			beatUnit = null;
			beatType = -1;
		}
		if (!color.active()) {
			colorUnit = null;
			colorType = -1;
		}
		if (beatUnit != null) {
			beatUnit.tune(beat.amount(), beat.p1(), beat.p2(), beatFrames);
		}
		if (colorUnit != null) {
			colorUnit.tune(color.amount(), color.p1(), color.p2(), beatFrames);
		}
		if (reverb != null) {
			reverb.configure(reverbTime, reverbDamping);
		}

		if (!appliedKnown) { // the first buffer starts at the target gains instead of ramping to them
			System.arraycopy(goal, 0, applied, 0, N);
			appliedKnown = true;
		}

		// A little-endian buffer matches the signed, little-endian 16-bit mono format declared
		// above.
		ByteBuffer out = ByteBuffer.allocateDirect(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
		for (int i = 0; i < frames; i++) {
			// t reaches 1 on the last frame, so each buffer ends exactly on the goal gains.
			float t = (float) (i + 1) / frames; // gains ramp linearly across the buffer
			float mixed = 0;
			for (int c = 0; c < N; c++) {
				mixed += bands[i * N + c] * (applied[c] + (goal[c] - applied[c]) * t);
			}
			if (beatUnit != null) {
				mixed = beatUnit.process(mixed);
			}
			if (colorUnit != null) {
				mixed = colorUnit.process(mixed);
			}
			// Reverb and distortion are exclusive, so a stream with reverb never gets overdrive.
			float sound = reverb != null ? reverb.process(mixed) : Distortion.process(mixed, push);
			// The sample is clamped before scaling so the short cannot wrap; full scale maps to
			// ±32767.
			int pcm = (int) (Math.clamp(sound, -1, 1) * Short.MAX_VALUE);
			out.putShort((short) pcm);
		}
		// The next buffer ramps from where this one ended.
		System.arraycopy(goal, 0, applied, 0, N);

		return out.flip();
	}

	public void measure(int queuedBuffers, int sampleOffset, boolean playing, long localMs) {
		// Measurements that arrive after close are ignored.
		if (!closed) {
			queue.measure(queuedBuffers, sampleOffset, playing, localMs);
		}
	}

	@Override
	public void close() {
		closed = true; // set before clearing so reads stop returning audio
		queue.clear();
	}
}
