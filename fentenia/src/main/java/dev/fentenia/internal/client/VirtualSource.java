package dev.fentenia.internal.client;

import dev.fentenia.api.acoustics.Acoustics;
import dev.fentenia.api.acoustics.Band;
import dev.fentenia.api.acoustics.PropagationDelay;
import dev.fentenia.api.acoustics.Reverb;
import dev.fentenia.api.effects.Effect;
import dev.fentenia.api.effects.EffectFactory;
import dev.fentenia.api.playback.ClientClock;
import dev.fentenia.internal.sync.AudioQueue;
import dev.fentenia.internal.sync.SyncController;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * One 3D source: an {@link EmitterSound} played by the vanilla sound engine, the {@link EmitterStream} feeding it,
 * and the clock-chasing sync between them.
 */
@Environment(EnvType.CLIENT)
final class VirtualSource implements AutoCloseable {

	/** Frames that must be buffered before the sound starts. */
	private static final int PREBUFFER_FRAMES = 22_050;

	/** How early the sound may start before its first audio is due, see {@link #maybeStart}. */
	private static final long START_EARLY_MS = 120;

	/** Backlog frames allowed before start; older frames beyond it are dropped. */
	private static final int UNSTARTED_CAP_FRAMES = 88_200;

	/** Identifier of this source. */
	final long id;
	/** Ticks after start before a stopped sound counts as dead. */
	private static final int DEATH_CONFIRMATIONS = 40;
	/** How old a measurement may be and still be used for sync. */
	private static final long MAX_AGE_MS = 250;

	/** Song position, playback rate and wrap-aware differences of the timeline this source follows. */
	@Environment(EnvType.CLIENT)
	interface Timeline {

		double positionAt(double serverTime);

		double rate();

		double wrapDifference(double difference);
	}

	private final ClientClock clock;
	private final Timeline timeline;
	private double controllerPitch = 1;

	private final SyncController controller = new SyncController();
	private final EmitterStream stream;
	private final EmitterSound sound;
	private boolean started;
	private int ticksSinceStart;
	/**
	 * These are frames owed to a skip that the queue could not cover yet; offer takes them from
	 * the front of later chunks.
	 */
	private long skipDebtFrames;

	/** The per-band occlusion last probed at {@link #probedAt}; one means unoccluded. */
	double[] occlusion = {1, 1, 1};
	int probedAt = Integer.MIN_VALUE;
	private double delayMs;

	private double equipmentDelayMs;

	/** Creates a virtual source that is listener-relative exactly when a reverb is given. */
	VirtualSource(ClientClock clock, EffectFactory effects, Timeline timeline, long id, class_243 position,
				  Reverb reverb, double delayMs, double equipmentDelayMs) {
		// A source is listener-relative exactly when it has a reverb.
		this(clock, effects, timeline, id, position, reverb, reverb != null, delayMs, equipmentDelayMs);
	}

	VirtualSource(ClientClock clock, EffectFactory effects, Timeline timeline, long id, class_243 position,
				  Reverb reverb, boolean relative, double delayMs, double equipmentDelayMs) {
		this.clock = clock;
		this.timeline = timeline;
		this.equipmentDelayMs = equipmentDelayMs;
		this.id = id;
		stream = new EmitterStream(reverb, effects);
		sound = new EmitterSound(position, relative);
		this.delayMs = delayMs;
	}

	/** The total delay: propagation delay plus equipment delay. */
	double delayMs() {
		return delayMs + equipmentDelayMs;
	}

	/** Eases the propagation delay toward a new target. */
	void moveDelay(double targetMs) {
		delayMs = PropagationDelay.follow(delayMs, targetMs);
	}

	/** Forwards the room to the stream. */
	void room(double rt60, double damping) {
		stream.room(rt60, damping);
	}

	void setFx(Effect beat, Effect color, double beatFrames) {
		stream.fx(beat, color, beatFrames);
	}

	/**
	 * Changes the equipment delay. Once started, an increase pushes that much silence to the front of the queue and a
	 * decrease drops that much queued audio; before start only the value is recorded.
	 */
	void setEquipmentDelay(double ms, long localNow) {
		// Changes under 0.05 ms are ignored.
		if (Math.abs(ms - equipmentDelayMs) < 0.05) {
			return;
		}

		// The change is scaled by the timeline rate; for example, +10 ms at rate 1 pushes 441
		// frames of silence.
		double change = (ms - equipmentDelayMs) * timeline.rate();
		equipmentDelayMs = ms;
		if (!started) {
			return;
		}
		if (change > 0) {
			stream.queue().pushFrontSilence((int) (change * 44100.0 / 1000.0));
		} else {
			int wanted = (int) (-change * 44100.0 / 1000.0);
			int dropped = stream.queue().dropFront(wanted);
			// Whatever the queue could not drop becomes debt that is paid off in offer.
			skipDebtFrames += wanted - dropped;
		}
		controller.holdOff(localNow);
	}

	/** Queues a chunk of audio, first paying off any frames still owed to a skip. */
	void offer(AudioChunk chunk) {
		AudioChunk mine = chunk;
		if (skipDebtFrames > 0) {
			int skip = (int) Math.min(skipDebtFrames, chunk.frames());
			skipDebtFrames -= skip;
			mine = chunk.without(skip);
			if (mine == null) { // the whole chunk was skipped
				return;
			}
		}
		// The chunk is queued by its due time, not its content time.
		stream.queue().offer(mine.bands(), mine.dueMs());
		if (!started) {
			// Before start only the newest 88 200 frames (2 s) are kept, and older ones are
			// dropped from the front.
			int excess = stream.queue().bufferedFrames() - UNSTARTED_CAP_FRAMES;
			if (excess > 0) {
				stream.queue().dropFront(excess);
			}
		}
	}

	/**
	 * Sets the position, volume, band shape, channel and drive for this tick.
	 *
	 * @param amplitude the per-band amplitudes; the peak sets the volume and the rest are relative to it
	 * @param drive the speaker overdrive multiplier; 1.0 is untouched
	 */
	void set(class_243 position, double volume, double[] amplitude, Acoustics.Channel channel, double drive) {
		// Only the first three amplitudes set the peak.
		double peak = Math.max(amplitude[0], Math.max(amplitude[1], amplitude[2]));

		// A centred channel gives each ear 0.5. A side channel gives that ear 1 and the other ear
		// 0.
		float left = (channel == Acoustics.Channel.RIGHT) ? 0 : (channel == Acoustics.Channel.LEFT) ? 1 : 0.5f;
		float right = (channel == Acoustics.Channel.LEFT) ? 0 : (channel == Acoustics.Channel.RIGHT) ? 1 : 0.5f;

		float[] shape = new float[AudioChunk.CHANNELS];
		// A peak of zero or below leaves every gain at zero instead of dividing by it.
		if (peak > 0) {
			for (int b = 0; b < Band.COUNT; b++) {
				float gain = (float) (amplitude[b] / peak);
				shape[b] = gain * left;
				shape[Band.COUNT + b] = gain * right;
			}
		}
		stream.shape(shape); // stream interpolates the shape one buffer wide, so updating every tick does not step

		stream.drive((float) drive);
		sound.position(position);
		// The absolute level goes here as peak times volume, capped at 1, while the shape carries
		// only relative levels.
		sound.volume((float) Math.min(1, peak * volume));
		// The engine speed combines the controller's pitch with the timeline rate, so both take
		// effect together.
		sound.speed((float) (controllerPitch * timeline.rate()));
	}

	boolean started() {
		return started;
	}

	/** Drops queued audio due after {@code limit}. */
	void truncateAfter(double limit) {
		stream.queue().dropBack(limit);
	}

	/** Drops everything still waiting for playback. */
	void dropWaiting() {
		stream.queue().dropWaiting();
	}

	double lastEnd() {
		return stream.queue().lastEndDue();
	}

	/** Whether the sound has stopped playing in the engine some time after it was started. */
	boolean dead() {
		// During the first DEATH_CONFIRMATIONS ticks after start a source is never reported dead,
		// even if the engine is not playing it.
		return started && ticksSinceStart > DEATH_CONFIRMATIONS
			&& !class_310.method_1551().method_1483().method_4877(sound);
	}

	/** Starts the sound once enough audio is buffered and its first audio is due within {@link #START_EARLY_MS}. */
	void maybeStart(class_310 client, long serverNow) {
		if (started) {
			return;
		}
		// 22 050 frames is 0.5 s of audio.
		if (stream.queue().bufferedFrames() < PREBUFFER_FRAMES) {
			return;
		}

		double firstDue = stream.queue().nextDue();
		if (Double.isNaN(firstDue)) { // nothing queued
			return;
		}
		// Playback starts once the timeline is no more than 120 ms short of the first due time; a
		// position of 9 900 against a due time of 10 000 gives -100 and starts.
		if (timeline.wrapDifference(timeline.positionAt(serverNow) - firstDue) < -START_EARLY_MS) {
			return;
		}

		// The stream is registered and kept alive before the sound is played.
		LiveStreams.STREAMS.put(sound.resource(), stream);
		stream.queue().keepAlive(true);

		// The controller is reset so each start begins with no earlier correction state.
		controller.reset();
		client.method_1483().method_4873(sound);
		started = true;
		ticksSinceStart = 0;
	}

	/**
	 * Compares what is audible now against where the timeline should be, delay included, and lets the controller
	 * correct it by pitch, inserted silence or skipped frames.
	 */
	void synchronise(long localNow) {
		if (!started) {
			return;
		}
		ticksSinceStart++;
		if (ticksSinceStart <= 10) { // let playback settle before trusting measurements
			return;
		}

		AudioQueue.Measurement measurement = stream.queue().measurement();
		// Missing measurements, or ones older than 250 ms, leave the pitch unchanged this tick.
		if (measurement == null || localNow - measurement.localMs() > MAX_AGE_MS) {
			return;
		}

		double servertime = clock.serverTimeAt(measurement.localMs());
		// The audible audio should match where the timeline stood delayMs() earlier.
		double audibleTarget = servertime - delayMs();
		// A positive error means the audible audio is ahead of its target position; wrapDifference
		// keeps a wrapped timeline from looking like a large jump.
		double error = timeline.wrapDifference(measurement.audibleDueMs() - timeline.positionAt(audibleTarget));

		SyncController.Decision decision = controller.update(error, localNow);
		controllerPitch = decision.pitch();
		sound.speed((float) (controllerPitch * timeline.rate()));
		if (decision.silenceMs() > 0) {
			stream.queue().pushFrontSilence((int) (decision.silenceMs() * 44100.0 / 1000.0));
		}
		if (decision.skipMs() > 0) {
			int wanted = (int) (decision.skipMs() * 44100.0 / 1000.0);
			int dropped = stream.queue().dropFront(wanted);
			// Frames the queue could not drop are owed and skipped from later chunks.
			skipDebtFrames += wanted - dropped;
		}
	}

	@Override
	public void close() {
		// Only a started sound was handed to the engine, but the registry entry and the stream are
		// cleared either way.
		if (started) {
			class_310.method_1551().method_1483().method_4870(sound);
		}
		LiveStreams.STREAMS.remove(sound.resource());
		stream.close();
		started = false;
	}
}
