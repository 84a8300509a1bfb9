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

import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * One propagation-delayed acoustic source: a private {@link AudioQueue} feeding an
 * {@link EmitterStream}, an {@link EmitterSound}, and the {@link SyncController} holding the audible
 * head on the timeline.
 */
final class VirtualSource implements AutoCloseable {
    /** Frames buffered before playback starts (half a second). */
    private static final int PREBUFFER_FRAMES = 22_050;
    /** How far ahead of the timeline the first buffered audio may be and still start. */
    private static final long START_EARLY_MS = 120;
    /** The most frames an unstarted source keeps buffered. */
    private static final int UNSTARTED_CAP_FRAMES = 88_200;

    final long id;

    /** The playback timeline this source is held against. */
    interface Timeline {
        double positionAt(double serverMs);
        double rate();
        double wrapDifference(double difference);
    }

    private final ClientClock clock;
    private final Timeline timeline;
    private double controllerPitch = 1, delayMs;
    private final SyncController controller = new SyncController();
    private final EmitterStream stream;
    private final EmitterSound sound;
    private boolean started;
    private int ticksSinceStart;
    /** Frames still to skip from incoming chunks because the queue held too few to drop. */
    private long skipDebtFrames;

    double[] occlusion = {1, 1, 1};
    int probedAt = Integer.MIN_VALUE;
    /** Equipment lag, added to the propagation delay. */
    private double equipmentDelayMs;

    VirtualSource(
            ClientClock clock,
            EffectFactory effects,
            Timeline timeline,
            long id,
            class_243 position,
            Reverb wetReverb,
            double delayMs,
            double equipmentDelayMs
    ) {
        // A wet (reverberant) source is spatialised relatively; a dry one is not.
        this(clock, effects, timeline, id, position, wetReverb, wetReverb != null, delayMs, equipmentDelayMs);
    }

    VirtualSource(
            ClientClock clock,
            EffectFactory effects,
            Timeline timeline,
            long id,
            class_243 position,
            Reverb wetReverb,
            boolean relativeSpatialisation,
            double delayMs,
            double equipmentDelayMs
    ) {
        this.clock = clock;
        this.timeline = timeline;
        this.equipmentDelayMs = equipmentDelayMs;
        this.id = id;
        this.stream = new EmitterStream(wetReverb, effects);
        this.sound = new EmitterSound(position, relativeSpatialisation);
        this.delayMs = delayMs;
    }

    /** Propagation plus equipment lag. */
    double delayMs() {
        return delayMs + equipmentDelayMs;
    }

    void moveDelay(double targetDelayMs) {
        delayMs = PropagationDelay.follow(delayMs, targetDelayMs);
    }

    /** Reverb time and damping for this source's stream. */
    void room(double reverbTime, double damping) {
        stream.room(reverbTime, damping);
    }

    /** The chosen effects plus the beat length in frames. */
    void setFx(Effect beat, Effect colour, double beatLengthFrames) {
        stream.fx(beat, colour, beatLengthFrames);
    }

    /**
     * Applies a new equipment lag by shifting the queue by the lag change — silence in front when it
     * grows, dropped frames when it shrinks — and holding off the controller while it settles.
     */
    void setEquipmentDelay(double ms, long localMs) {
        // Changes under 0.05 ms are ignored.
        if (Math.abs(ms - equipmentDelayMs) < 0.05) {
            return;
        }
        // Lag is scaled by the timeline rate. For example, a 10 ms increase at rate 2 shifts 20
        // ms, which is 882 frames.
        double shiftMs = (ms - equipmentDelayMs) * timeline.rate();
        equipmentDelayMs = ms;
        if (!started) {
            return;   // not playing yet: delayMs() already includes the new lag
        }
        if (shiftMs > 0) {
            // The lag grew: hold the audible head back. Nothing to drop.
            stream.queue().pushFrontSilence((int) (shiftMs * 44100.0 / 1000));
        } else {
            // The lag shrank: the audible head moves forward by dropping the now-late front.
            int due = (int) (-shiftMs * 44100.0 / 1000);
            // dropFront returns the frames it actually removed; the shortfall becomes debt. For
            // example, 441 due and 200 dropped leaves 241 to skip.
            skipDebtFrames += due - stream.queue().dropFront(due);
        }
        controller.holdOff(localMs);
    }

    void offer(AudioChunk chunk) {
        AudioChunk accepted = chunk;
        if (skipDebtFrames > 0) {
            // The result fits an int because it never exceeds chunk.frames().
            int discard = (int) Math.min(skipDebtFrames, chunk.frames());
            skipDebtFrames -= discard;
            // null means the debt consumed the whole chunk.
            accepted = chunk.without(discard);
            if (accepted == null) {
                return;
            }
        }
        stream.queue().offer(accepted.bands(), accepted.dueMs());
        // An unstarted source keeps only its newest frames.
        if (!started) {
            // Caps an unstarted source at 2 seconds, keeping the newest audio and dropping the
            // oldest.
            int excess = stream.queue().bufferedFrames() - UNSTARTED_CAP_FRAMES;
            if (excess > 0) {
                stream.queue().dropFront(excess);
            }
        }
    }

    /** One frame's shaping and placement. */
    void set(class_243 position, double transmission, double[] shape, Acoustics.Channel head, double intensity) {
        double strongestBand = Math.max(shape[0], Math.max(shape[1], shape[2]));
        // A one-sided channel sends everything to that side; otherwise both sides get half.
        float left = head == Acoustics.Channel.RIGHT ? 0f : head == Acoustics.Channel.LEFT ? 1f : 0.5f;
        float right = head == Acoustics.Channel.LEFT ? 0f : head == Acoustics.Channel.RIGHT ? 1f : 0.5f;
        float[] gains = new float[AudioChunk.CHANNELS];
        // With no positive band, every gain stays zero, which also avoids dividing by zero.
        if (strongestBand > 0) {
            for (int band = 0; band < Band.COUNT; band++) {
                // Normalise to the strongest band; its level goes into the volume instead.
                float mono = (float) (shape[band] / strongestBand);
                // Left bands fill slots 0 to COUNT-1 and right bands fill COUNT onward, matching
                // the order the stream mixes.
                gains[band] = mono * left;
                gains[Band.COUNT + band] = mono * right;
            }
        }
        stream.shape(gains);
        stream.drive((float) intensity);
        sound.position(position);
        // Capped at 1; EmitterSound.volume also floors it at 1.0e-4.
        sound.volume((float) Math.min(1.0, strongestBand * transmission));
        // The controller's correction is multiplied by the timeline rate.
        sound.speed((float) (controllerPitch * timeline.rate()));
    }

    boolean started() {
        return started;
    }

    /** Drops queued audio due after {@code limitMs}. */
    void truncateAfter(double limitMs) {
        stream.queue().dropBack(limitMs);
    }

    /** Drops audio still waiting in the queue. */
    void dropWaiting() {
        stream.queue().dropWaiting();
    }

    /** The due time at the end of the queued audio. */
    double lastEnd() {
        return stream.queue().lastEndDue();
    }

    /** Started, past 40 ticks, and no longer playing. */
    boolean dead() {
        // The 40-tick grace keeps a sound that is not yet reported as playing from counting as
        // finished.
        return started && ticksSinceStart > 40
                && !class_310.method_1551().method_1483().method_4877(sound);
    }

    /** Starts playback once enough is buffered and the first audio is not too far ahead of the timeline. */
    void maybeStart(class_310 client, long clockNowMs) {
        if (started) {
            return;
        }
        if (stream.queue().bufferedFrames() < PREBUFFER_FRAMES) {
            return;
        }
        double first = stream.queue().nextDue();
        // NaN means nothing is due. Starting is refused while the first audio lies more than 120
        // ms ahead of the timeline position.
        if (Double.isNaN(first)
                || timeline.wrapDifference(timeline.positionAt(clockNowMs) - first) < -START_EARLY_MS) {
            return;
        }
        // The stream is registered before playback is requested, so it can be found by resource
        // from the start.
        LiveStreams.STREAMS.put(sound.resource(), stream);
        stream.queue().keepAlive(true);
        // Clears controller state left from before this start.
        controller.reset();
        client.method_1483().method_4873(sound);
        started = true;
        ticksSinceStart = 0;
    }

    /** Corrects the drift between the audible position and the timeline. */
    void synchronise(long clockNowMs) {
        if (!started) {
            return;
        }
        ticksSinceStart++;
        if (ticksSinceStart <= 10) {
            return;   // no corrections during the first ten ticks of playback
        }
        var measurement = stream.queue().measurement();
        // Only correct against a measurement at most 250 ms old.
        if (measurement == null || clockNowMs - measurement.localMs() > 250) {
            return;
        }
        // Where the timeline stood, less the delay, when the measurement was taken.
        double listenedPosition = timeline.positionAt(clock.serverTimeAt(measurement.localMs()) - delayMs());
        // A positive error means the audible head is ahead of where the listener should be.
        double error = timeline.wrapDifference(measurement.audibleDueMs() - listenedPosition);
        var decision = controller.update(error, clockNowMs);
        controllerPitch = decision.pitch();
        sound.speed((float) (controllerPitch * timeline.rate()));
        if (decision.silenceMs() > 0) {
            // Milliseconds convert to frames at 44.1 per ms. For example, 20 ms gives 882 frames.
            stream.queue().pushFrontSilence((int) (decision.silenceMs() * 44100.0 / 1000));
        }
        if (decision.skipMs() > 0) {
            // Frames the queue could not drop are skipped from later chunks.
            int due = (int) (decision.skipMs() * 44100.0 / 1000);
            skipDebtFrames += due - stream.queue().dropFront(due);
        }
    }

    @Override
    public void close() {
        // Only a started sound is stopped, but the map entry and the stream are released in every
        // case.
        if (started) {
            class_310.method_1551().method_1483().method_4870(sound);
        }
        LiveStreams.STREAMS.remove(sound.resource());
        stream.close();
        started = false;
    }
}
