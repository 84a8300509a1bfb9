package dev.fentenia.internal.client;

import dev.fentenia.api.acoustics.AcousticProbe;
import dev.fentenia.api.acoustics.Acoustics;
import dev.fentenia.api.acoustics.Band;
import dev.fentenia.api.acoustics.EmitterPart;
import dev.fentenia.api.acoustics.PropagationDelay;
import dev.fentenia.api.acoustics.Reverb;
import dev.fentenia.api.playback.ClientClock;
import dev.fentenia.api.playback.Playback;
import dev.fentenia.api.playback.TrackClock;
import dev.fentenia.api.stream.AudioDecoder;
import dev.fentenia.api.stream.MusicResolver;
import dev.fentenia.api.stream.Track;
import dev.fentenia.internal.acoustics.Crossover;
import dev.fentenia.internal.acoustics.Room;
import dev.fentenia.internal.sync.LoopBuffer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;

/** Plays one track's audio at the scene's emitters: the engine resolves and decodes
 * it, the audio is split into frequency bands, and each band is fed to virtual
 * sources placed where the equipment stands, all kept on the shared track clock. */
@Environment(EnvType.CLIENT)
public final class MediaVoice<S extends Playback> implements AutoCloseable {
    /** How far ahead of the target the decoder is pumped. */
    private static final double LOOKAHEAD_MS = 1000;
    /** Ticks between room measurements; each measurement is blended in. */
    private static final int ROOM_EVERY_TICKS = 10;

    /** Reverb turns on once the room's wet level exceeds this... */
    private static final double REVERB_ON = 0.03;
    /** ...and off only once it falls to this. The gap between the two keeps the
     * reverb from toggling every tick near a single threshold. */
    private static final double REVERB_OFF = 0.01;

    /** Positions of the left and right reverb and cue sources. */
    private static final class_243 TAIL_LEFT = new class_243(-0.7, 0, -0.7);
    private static final class_243 TAIL_RIGHT = new class_243(0.7, 0, -0.7);

    /** Source ids reserved for the reverb and cue sources. */
    private static final long REVERB_ID = Long.MIN_VALUE + 1, CUE_ID = Long.MIN_VALUE + 2;
    /** Level of the monitor cue sources. */
    private static final double CUE_LEVEL = 0.8;

    /** How far ahead of the target the loop replay is kept. */
    private static final double LOOP_LOOKAHEAD_MS = 400;

    /** A new source is seeded from this far ahead of its target. */
    private static final double SEED_LEAD_MS = 200;

    private static final int PROBE_EVERY_TICKS = 5;
    /**
     * An existing source survives down to KEEP_POWER, while opening a new one needs CREATE_POWER,
     * a thousand times more, so a source near the edge does not open and close every tick.
     */
    private static final double KEEP_POWER = 1e-9;
    private static final double CREATE_POWER = 1e-6;
    /** After a source fails to open, how long before the next attempt. */
    private static final long SOURCE_RETRY_MS = 3000;
    /** How far ahead of now a fresh feed or replay is joined. */
    private static final long JOIN_LEAD_MS = 300;

    /** The next track's decoder opens once this much of the current one remains. */
    private static final long PREPARE_NEXT_MS = 12_000;

    /** How long after a failed load before trying again. */
    private static final long RETRY_MS = 5000;
    /**
     * Sentinel for retryAtMs. No local time reaches it, and driveCurrent also tests for it
     * directly.
     */
    private static final long NEVER = Long.MAX_VALUE;

    private final VoiceHost<S> engine;

    /** How far apart two clocks may read and still count as one timeline. */
    private static final double SAME_TIMELINE_MS = 60;

    @Environment(EnvType.CLIENT)
    private static final class Feed implements AutoCloseable {
        final String url;
        TrackClock clock;
        /** Offset of this feed's media on the source timeline. Nonzero only for
         * the next feed, whose media restarts at zero where the current one ends. */
        final double base;
        final AudioDecoder decoder;
        /** Media before this is decoded but dropped — used when the track cannot
         * seek, so decoding starts at the beginning. */
        final long discardUntilMs;
        /** True while a feed joined at the loop start is filling the loop buffer;
         * its audio goes to the buffer only, and the replay takes over once the
         * buffer is complete. */
        boolean preroll;

        Feed(String url, TrackClock clock, double base, AudioDecoder decoder, long discardUntilMs) {
            this.url = url;
            this.clock = clock;
            this.base = base;
            this.decoder = decoder;
            this.discardUntilMs = discardUntilMs;
        }

        /** Same url, and the same timeline within {@link #SAME_TIMELINE_MS}. */
        boolean matches(String url, TrackClock clock, double serverMs) {
            return this.url.equals(url) && sameTimeline(this.clock, clock, serverMs);
        }

        @Override
        public void close() {
            decoder.close();
        }
    }

    private static boolean sameTimeline(TrackClock a, TrackClock b, double serverMs) {
        return Math.abs(a.positionAt(serverMs) - b.positionAt(serverMs)) <= SAME_TIMELINE_MS;
    }

    /** One crossover per channel, each with its own filter memory; a stop rebuilds both. */
    private Crossover crossoverLeft = new Crossover(44100);
    private Crossover crossoverRight = new Crossover(44100);
    /** Recent band-split chunks, used to seed newly opened sources. */
    private final ArrayDeque<AudioChunk> history = new ArrayDeque<>();

    /** One source per (equipment, channel) pair. */
    @Environment(EnvType.CLIENT)
    private record SourceKey(long id, Acoustics.Channel channel) {
    }

    private final Map<SourceKey, VirtualSource> sources = new HashMap<>();
    /** Measured transmission per equipment, blended across probes so a pass through
     * a gap crossfades instead of flickering. Gone when the equipment goes quiet. */
    private final Map<Long, double[]> occlusion = new HashMap<>();
    /** Offset from the track clock to the source timeline; nonzero after the next
     * feed has been promoted. */
    private double stateBase;

    /** One recorded loop cycle, replayed instead of the live decode while the
     * track loops. */
    private LoopBuffer loopBuffer;
    /** Whether the sources are fed from the loop buffer rather than the decoder. */
    private boolean looping;
    /** Where in the loop the replay stands (frame index), and the unwrapped time
     * its next chunk will be timed on. */
    private int loopCursor;
    private double replayedU;
    /** Offset added to the unwrapped clock so it stays continuous when a new state
     * replaces one while a loop is involved. */
    private double uOffset;
    /** Live audio decoded past the loop end, held through a replay and played out
     * when the replay is left. */
    private final ArrayDeque<AudioChunk> loopTail = new ArrayDeque<>();
    private int tickCount;
    /** The room around the listener, re-measured every {@link #ROOM_EVERY_TICKS}
     * ticks and blended. */
    private Room room;
    /** Audible power per band, written by {@link #updateSources} each tick and
     * exposed through {@link #heardPower()}. */
    private final double[] heardPower = new double[Band.COUNT];

    /** Reverb tail sources, one per side, both following the measured room. */
    private VirtualSource reverbLeft, reverbRight;
    /** Dry monitor sources, left and right, open while the scene's monitor is active. */
    private VirtualSource cueLeft, cueRight;
    /** Source starts gate on this clock so a failed open does not retry on
     * every tick. */
    private long sourceRetryAtMs;
    /** The state of the current tick. */
    private S state;
    /** What {@link #state} last reconciled against, so an unchanged state is not
     * reconciled again. */
    private S handled;
    /** The track on the clock, and the next track already prepared behind it. */
    private Feed current, next;
    /** A pending load, with the url and clock it was started for. */
    private CompletableFuture<Track> loading;
    /**
     * Empty rather than null, so equals can be called before any load.
     */
    private String loadingUrl = "";
    private TrackClock loadingClock;
    /** The next track, resolved ahead of its handover. */
    private CompletableFuture<Track> loadingNext;
    private String loadingNextUrl = "";
    private TrackClock loadingNextClock;
    private double loadingNextBase;
    /**
     * Zero lets a load start at once, while NEVER blocks loads until the state changes.
     */
    private long retryAtMs;
    private String error = "";

    public MediaVoice(VoiceHost<S> engine) {
        this.engine = engine;
    }

    /** How far behind the target history is kept: a second plus the longest
     * equipment delay. */
    private double historyKeepMs() {
        return 1000 + engine.maxEquipmentDelayMs();
    }

    /** The track position at a server moment, on the source timeline. */
    private double targetAt(double serverMs) {
        return state.clock().positionAt(serverMs) + stateBase;
    }

    /** The unwrapped position at a server moment, which keeps increasing across
     * loop wraps. */
    private double uTargetAt(double serverMs) {
        return state.clock().unwrappedAt(serverMs) + stateBase + uOffset;
    }

    /**
     * Reads state at call time, so sources follow the newest state without being rebuilt.
     */
    private final VirtualSource.Timeline timeline = new VirtualSource.Timeline() {
        @Override
        public double positionAt(double serverMs) {
            return targetAt(serverMs);
        }

        @Override
        public double rate() {
            // A ratePermille of 1000 is normal speed, so 1500 plays at 1.5 times.
            return state == null ? 1 : state.ratePermille() / 1000.0;
        }

        @Override
        public double wrapDifference(double difference) {
            return state == null ? difference : state.clock().wrapDifference(difference);
        }
    };

    public String error() {
        return error;
    }

    /** Per-band power heard last tick, indexed by {@link Band#ordinal()}. The array
     * is reused every tick. */
    public double[] heardPower() {
        return heardPower;
    }

    public void tick(class_310 client, S newState) {
        S before = handled;
        state = newState;
        long localNow = ClientClock.local();
        long serverNow = engine.clock().now();
        // States are compared by identity, so a state object already handled is not reconciled
        // again, even when an equal one arrives.
        if (handled != newState) {
            if (before != null) {
                // This runs before handled and reconcile change anything, while before still holds
                // the clock the unwrapped timeline was built on.
                rebase(before, newState, serverNow);
            }
            handled = newState;
            reconcile();
        }
        tickCount++;
        // Order matters: loads complete, the next track is prepared and the loop buffer is set up
        // before pump, which reads them all. Sources update last so they see this tick's audio.
        driveCurrent(serverNow, localNow);
        driveNext(serverNow);
        manageLoop();
        // Drop history older than historyKeepMs behind the target, so the buffer stays
        // bounded while a newly opened source can still be seeded from it.
        while (!history.isEmpty()
                && history.peekFirst().uEndMs() < uTargetAt(serverNow) - historyKeepMs()) {
            history.pollFirst();
        }
        pump(serverNow);
        updateSources(client, serverNow, localNow);
        updateCue(client, serverNow, localNow);
    }

    /** Match playback to a new state: keep the current feed if it is on the same
     * timeline, promote the prepared next feed, keep a matching pending load, or
     * start over. */
    private void reconcile() {
        // Any state change lifts the NEVER set after a too-late join, so the track may load again.
        retryAtMs = 0;
        String url = state.url();
        if (url.isEmpty()) {
            stopAll();
            return;
        }
        double serverNow = engine.clock().now();
        TrackClock clock = state.clock();
        if (current != null && current.matches(url, clock, serverNow)) {
            // The new clock is adopted even within SAME_TIMELINE_MS, so later positions follow the
            // newest state.
            current.clock = clock;
            stateBase = current.base;
            return;
        }
        // The prepared next feed holds exactly this timeline: promote it.
        if (next != null && next.matches(url, clock, serverNow)) {
            if (current != null) {
                current.close();
            }
            current = next;
            next = null;
            current.clock = clock;
            stateBase = current.base;
            // The loop buffer is kept; manageLoop reconciles it.
            return;
        }
        // A load already under way for this url and timeline is kept and retargeted to the new
        // clock.
        if (loading != null && loadingUrl.equals(url) && sameTimeline(loadingClock, clock, serverNow)) {
            loadingClock = clock;
            return;
        }
        // A different url or timeline with nothing prepared for it: start over.
        restart();
    }

    /** Keep the unwrapped timeline continuous when the state changes while the old
     * or the new clock loops. */
    private void rebase(S old, S fresh, double serverNow) {
        if (!old.clock().looping() && !fresh.clock().looping()) {
            return;
        }
        // uOffset is chosen so that uTargetAt reads the same at serverNow before and after the
        // swap, and stateBase cancels out. Example: old unwrapped 50000 ms, new 20000 ms and
        // uOffset 0 give uOffset 30000, so the new clock continues at 50000 ms.
        uOffset = old.clock().unwrappedAt(serverNow) + stateBase + uOffset
                - (fresh.clock().unwrappedAt(serverNow) + stateBase);
    }

    /** Create, replace or drop the loop buffer to match the state's loop. The replay
     * itself is entered from {@link #pump}. */
    private void manageLoop() {
        if (current == null) {
            return;
        }
        TrackClock clock = state.clock();
        if (clock.looping()) {
            boolean same = loopBuffer != null
                    && loopBuffer.startMs() == clock.loopStartMs()
                    && loopBuffer.endMs() == clock.loopEndMs();
            if (same) {
                return;
            }
            // The loop bounds changed during a replay.
            if (looping) {
                // Retiming mid-replay has no valid seam; rejoin on fresh audio.
                restart();
                return;
            }
            // A fresh buffer for the new loop, filled from history now and from pump later.
            loopBuffer = new LoopBuffer(AudioChunk.CHANNELS, clock.loopStartMs(), clock.loopEndMs());
            for (AudioChunk c : history) {
                // History is on the source timeline, while the buffer takes media time.
                loopBuffer.add(c.bands(), c.dueMs() - stateBase);
            }
            return;
        }
        if (loopBuffer != null) {
            // leaveLoop reads the buffer, so it runs before the buffer is dropped.
            if (looping) {
                leaveLoop();
            }
            loopBuffer = null;
            looping = false;
            uOffset = 0;
            loopTail.clear();
        }
    }

    /** Every open source, reverb and cue sources included. */
    private List<VirtualSource> everySource() {
        List<VirtualSource> all = new ArrayList<>(sources.values());
        for (VirtualSource extra : new VirtualSource[]{reverbLeft, reverbRight, cueLeft, cueRight}) {
            if (extra != null) {
                all.add(extra);
            }
        }
        return all;
    }

    /** Offer a chunk to every live source. */
    private void offerAll(AudioChunk chunk) {
        for (VirtualSource source : everySource()) {
            source.offer(chunk);
        }
    }

    /** Switch to the replay at the loop end: history past the end moves to the loop
     * tail, every source drops what it has queued past the end, and the replay
     * continues from there. */
    private void enterLoop() {
        double end = loopBuffer.endMs() + stateBase;
        // Chunks past the loop end go to the tail; a chunk across the end is split.
        ArrayDeque<AudioChunk> kept = new ArrayDeque<>();
        for (AudioChunk chunk : history) {
            if (chunk.endMs() <= end) {
                kept.addLast(chunk);
            } else if (chunk.dueMs() >= end) {
                loopTail.addLast(chunk);
            } else {
                // Counts the frames of the chunk that lie before the loop end. Example: an end at
                // 10000 ms and a chunk due at 9950 ms put 2205 frames inside.
                int head = (int) Math.round((end - chunk.dueMs()) * 44100.0 / 1000.0);
                AudioChunk inside = chunk.head(head);
                AudioChunk beyond = chunk.without(head);
                if (inside != null) {
                    kept.addLast(inside);
                }
                if (beyond != null) {
                    loopTail.addLast(beyond);
                }
            }
        }
        history.clear();
        history.addAll(kept);
        // Sources must not play past the loop end; the replay supplies what follows.
        for (VirtualSource source : everySource()) {
            source.truncateAfter(end);
        }
        looping = true;
        loopCursor = 0;
        // The replay's first chunk is timed at the loop end on the unwrapped clock.
        replayedU = end + uOffset;
    }

    /** Start the replay at the frame the clock will be at {@link #JOIN_LEAD_MS}
     * from now. */
    private void startReplayAtTarget(long serverNow) {
        TrackClock clock = state.clock();
        double at = serverNow + JOIN_LEAD_MS;
        // This is the buffer frame for the clock's position at the join moment. The unwrapped time
        // below is read at that same moment so the two agree.
        loopCursor = loopBuffer.frameAt(clock.positionAt(at));
        // Time the replay on the unwrapped clock at that same moment.
        replayedU = clock.unwrappedAt(at) + stateBase + uOffset;
        looping = true;
    }

    /** Feed loop-buffer chunks to history and every source until the replay is
     * {@link #LOOP_LOOKAHEAD_MS} ahead of the target. */
    private void pumpReplay(long serverNow) {
        double target = uTargetAt(serverNow);
        while (replayedU - target < LOOP_LOOKAHEAD_MS) {
            // 4410 frames are 100 ms at 44.1 kHz.
            float[] slice = loopBuffer.slice(loopCursor, 4410);
            int frames = slice.length / AudioChunk.CHANNELS;
            // An empty slice means the cursor sits at the buffer's end, so the replay wraps to the
            // start.
            if (frames == 0) {
                loopCursor = 0;
                continue;
            }
            AudioChunk chunk = new AudioChunk(
                    slice, loopBuffer.positionOf(loopCursor) + stateBase, replayedU);
            history.addLast(chunk);
            offerAll(chunk);
            // Example: 4410 frames advance the unwrapped clock by 100 ms.
            replayedU += frames * 1000.0 / 44100.0;
            loopCursor += frames;
            if (loopCursor >= loopBuffer.frames()) {
                loopCursor = 0;
            }
        }
    }

    /** Leave the replay: top each source up from the buffer to the loop end, then
     * replay the held loop tail into history and the sources. */
    private void leaveLoop() {
        double end = loopBuffer.endMs() + stateBase;
        for (VirtualSource source : everySource()) {
            // NaN means the source never received anything, so it has no gap to fill.
            double at = source.lastEnd();
            source.dropWaiting();
            // Fill only the gap from where the source's queue ended up to the loop end.
            if (Double.isNaN(at) || at >= end) {
                continue;
            }
            // The buffer is indexed in media time, so stateBase is removed before looking up the
            // frame.
            for (int i = loopBuffer.frameAt(at - stateBase); i < loopBuffer.frames(); ) {
                float[] slice = loopBuffer.slice(i, 4410);
                if (slice.length == 0) {
                    break;
                }
                source.offer(new AudioChunk(slice, loopBuffer.positionOf(i) + stateBase));
                i += slice.length / AudioChunk.CHANNELS;
            }
        }
        // History restarts with the held loop tail, which is also offered to the sources.
        history.clear();
        double tailEnd = end;
        for (AudioChunk c : loopTail) {
            history.addLast(c);
            offerAll(c);
            tailEnd = c.endMs();
        }
        loopTail.clear();
        // The next live decode measures its lookahead from the end of the tail, or from the loop
        // end when the tail is empty.
        pumpedEndDue = tailEnd;
        looping = false;
        uOffset = 0;
    }

    /** Stop everything and clear the error, so the track loads again. */
    private void restart() {
        stopAll();
        retryAtMs = 0;
        error = "";
    }

    private void driveCurrent(long serverNow, long localNow) {
        if (current == null && loading != null && loading.isDone()) {
            var done = loading;
            loading = null;
            try {
                Track track = done.get();
                current = createCurrent(track, loadingUrl, loadingClock, serverNow);
                if (current == null) {
                    // Too close to the end to start; no retry until the state changes.
                    retryAtMs = NEVER;
                } else {
                    error = "";
                }
            } catch (Exception e) {
                fail(rootMessage(e), localNow);
            }
        }
        // Load when nothing plays; a failed load retries after RETRY_MS.
        if (current == null && loading == null && retryAtMs != NEVER && localNow >= retryAtMs
                && !state.url().isEmpty()) {
            loadingUrl = state.url();
            loadingClock = state.clock();
            loading = engine.resolve(loadingUrl);
        }
    }

    /** Open the resolved track. A looping clock joins at the loop start in preroll;
     * otherwise the feed joins at the clock's position {@link #JOIN_LEAD_MS} ahead,
     * seeking when the track allows it and decoding from the start and discarding
     * up to the position when not. Null when that position is too close to the end. */
    private Feed createCurrent(Track track, String url, TrackClock clock, long serverNow) {
        boolean joiningLoop = clock.looping();
        long position = joiningLoop
                ? clock.loopStartMs()
                : Math.max(0, (long) clock.positionAt(serverNow + JOIN_LEAD_MS));
        // A duration of zero or less skips this check. Example: with a duration of 180000 ms, a
        // position of 179800 ms is within 300 ms of the end, so nothing opens.
        if (state.durationMs() > 0 && position >= state.durationMs() - JOIN_LEAD_MS) {
            return null; // too close to the end to play.
        }
        MusicResolver resolver = engine.resolver();
        Track source = resolver.prepare(track);
        stateBase = 0;
        // Seeks when the position is past zero and the track can seek. Otherwise it decodes from
        // the start and drops the audio before the position.
        Feed feed = position > 0 && source.seekable()
                ? new Feed(url, clock, 0, resolver.decode(source, position, 1.0), 0)
                : new Feed(url, clock, 0, resolver.decode(source), position);
        feed.preroll = joiningLoop;
        return feed;
    }

    /** Prepare the next track: resolve it as soon as the state names one, and open
     * its decoder once {@link #PREPARE_NEXT_MS} or less of the current track remains. */
    private void driveNext(long serverNow) {
        if (current == null || next != null || state.nextUrl().isEmpty()) {
            return;
        }
        // Only once the current feed is on the state's timeline.
        if (!current.matches(state.url(), state.clock(), serverNow)) {
            return;
        }
        if (loadingNext == null) {
            loadingNextUrl = state.nextUrl();
            loadingNextClock = state.clock().followedBy(state.durationMs());
            // The next feed's media starts at zero where the current track ends.
            loadingNextBase = current.base + state.durationMs();
            loadingNext = engine.resolve(loadingNextUrl);
            return;
        }
        double remaining = state.durationMs() - state.clock().positionAt(serverNow);
        // The decoder opens only once the resolve is done and at most PREPARE_NEXT_MS remain.
        if (!loadingNext.isDone() || remaining > PREPARE_NEXT_MS) {
            return;
        }
        var done = loadingNext;
        loadingNext = null;
        try {
            MusicResolver resolver = engine.resolver();
            next = new Feed(loadingNextUrl, loadingNextClock, loadingNextBase,
                    resolver.decode(resolver.prepare(done.get())), 0);
        } catch (Exception ignored) {
            // Unprepared next track: reconcile's restart path takes over at the boundary.
        }
    }

    /**
     * Only the current feed is closed. The error stays until a load succeeds or restart clears it.
     */
    private void fail(String message, long localNow) {
        error = message;
        retryAtMs = localNow + RETRY_MS;
        if (current != null) {
            current.close();
            current = null;
        }
    }

    /** The deepest message in a cause chain. */
    private static String rootMessage(Throwable e) {
        Throwable cause = e;
        // Stops at a throwable that names itself as its own cause, which would otherwise loop
        // forever.
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        return cause.getMessage() == null ? "Could not play this track." : cause.getMessage();
    }

    /** End of the newest decoded chunk on the source timeline; NaN before the first. */
    private double pumpedEndDue = Double.NaN;

    /** Decode ahead of the target, split into bands and feed history and every source;
     * while looping, feed the replay instead. */
    private void pump(long serverNow) {
        // Enter the replay once the live decode has passed the end of a complete loop buffer.
        if (loopBuffer != null && !looping && current != null && !current.preroll
                && loopBuffer.complete() && pumpedEndDue - current.base >= loopBuffer.endMs()) {
            enterLoop();
        }
        if (looping) {
            pumpReplay(serverNow);
            return;
        }
        while (current != null && (current.preroll
                || Double.isNaN(pumpedEndDue) || pumpedEndDue - targetAt(serverNow) < LOOKAHEAD_MS)) {
            AudioDecoder.Frame frame = current.decoder.pollFrame();
            if (frame == null) {
                if (current.decoder.error() != null) {
                    // A decoder error ends this feed, and a reload follows after RETRY_MS.
                    fail(current.decoder.error(), ClientClock.local());
                    return;
                }
                if (current.decoder.done()) {
                    // The prepared next feed, if any, becomes current and the loop keeps decoding
                    // from it. With no next feed, current becomes null and the loop ends.
                    finishCurrent();
                    continue;
                }
                return; // no frame ready yet.
            }
            int frames = frame.samples();
            // The frame's position marks its end, so its length is subtracted to get its start.
            // Example: 4410 samples ending at 5100 ms start at 5000 ms.
            double startPosition = frame.positionMillis() - frames * 1000.0 / 44100.0;
            // Drop audio before the feed's discard point.
            int skip = 0;
            if (startPosition < current.discardUntilMs) {
                // Truncates to whole frames. Example: a discard point of 1000 ms and a frame
                // starting at 950 ms skip 2205 frames.
                skip = (int) ((current.discardUntilMs - startPosition) * 44100.0 / 1000.0);
            }
            // This runs before the skip check below, so the crossovers see even fully dropped
            // frames and their filter memory stays continuous.
            float[] bands = toBands(frame, skip);
            // The whole frame lies before the discard point, and toBands returned an empty array
            // for it.
            if (skip >= frames) {
                continue;
            }
            // The chunk starts after the skipped frames and is shifted onto the source timeline by
            // the feed's base.
            AudioChunk chunk = new AudioChunk(bands, current.base + startPosition + skip * 1000.0 / 44100.0);
            // Record the loop cycle while decoding.
            if (loopBuffer != null) {
                loopBuffer.add(bands, chunk.dueMs() - current.base);
            }
            pumpedEndDue = chunk.endMs();
            if (current.preroll) {
                // Once the buffer is complete and this chunk reaches the loop end, keep the
                // part beyond the end as the loop tail and start the replay at the clock.
                if (loopBuffer != null && loopBuffer.complete()
                        && chunk.endMs() - current.base >= loopBuffer.endMs()) {
                    // Counts this chunk's frames up to the loop end, clamped at zero in case the
                    // chunk starts past it.
                    int head = (int) Math.round((loopBuffer.endMs() + current.base - chunk.dueMs())
                            * 44100.0 / 1000.0);
                    AudioChunk beyond = chunk.without(Math.max(0, head));
                    if (beyond != null) {
                        loopTail.addLast(beyond);
                    }
                    current.preroll = false;
                    // The replay joins at the clock's position, not at the frame after the loop
                    // end.
                    startReplayAtTarget(serverNow);
                    pumpReplay(serverNow);
                    return;
                }
                continue; // the data lands in the buffer, never the sources.
            }
            history.addLast(chunk);
            offerAll(chunk);
            // The live decode reached the end of a complete loop buffer: switch to the replay.
            if (loopBuffer != null && loopBuffer.complete()
                    && pumpedEndDue - current.base >= loopBuffer.endMs()) {
                enterLoop();
                pumpReplay(serverNow);
                return;
            }
        }
    }

    private void finishCurrent() {
        current.close();
        current = next;
        next = null;
        // A track played out with none after it is not loaded again until the state changes.
        if (current == null) retryAtMs = NEVER;
    }

    private float[] toBands(AudioDecoder.Frame frame, int skipFrames) {
        byte[] pcm = frame.pcm();
        int total = frame.samples();
        // Sized for the kept frames only; it is empty when every frame is skipped.
        float[] out = new float[Math.max(0, total - skipFrames) * AudioChunk.CHANNELS];
        float[] split = new float[AudioChunk.CHANNELS];
        for (int i = 0; i < total; i++) {
            // Four bytes per frame, two per channel.
            int at = i * 4;
            // Each frame is 16-bit little-endian, left then right. The low byte is masked, the
            // cast to short restores the sign, and dividing by 32768 maps the value into [-1, 1).
            // Example: bytes 0x00 and 0x80 give -32768, which is -1.0.
            float left = (short) ((pcm[at] & 0xff) | pcm[at + 1] << 8) / 32768f;
            float right = (short) ((pcm[at + 2] & 0xff) | pcm[at + 3] << 8) / 32768f;
            // The left channel's bands fill the first Band.COUNT slots of split, and the right
            // channel's bands follow them.
            crossoverLeft.process(left, split, 0);
            crossoverRight.process(right, split, Band.COUNT);
            // Inside the skipped window the filters still ran, so the split picks up clean
            // mid-stream instead of ringing out of a cold start at the seek point.
            if (i >= skipFrames) {
                System.arraycopy(split, 0, out, (i - skipFrames) * AudioChunk.CHANNELS, AudioChunk.CHANNELS);
            }
        }
        return out;
    }

    private static class_243 vec(Acoustics.Vec v) {
        return new class_243(v.x(), v.y(), v.z());
    }

    /** Measure each emitter's contribution at the listener, occlusion included, and
     * open, update or close the virtual sources to match. */
    private void updateSources(class_310 client, long serverNow, long localNow) {
        // Cleared first, so an early return reports silence.
        Arrays.fill(heardPower, 0);
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }
        class_243 eye = client.field_1724.method_33571();
        Acoustics.Vec listener = new Acoustics.Vec(eye.field_1352, eye.field_1351, eye.field_1350);
        double rangeScale = engine.scene().rangeScale(state);
        boolean underwater = client.field_1724.method_5869();
        List<Acoustics.Contribution> audible = new ArrayList<>();
        Set<Long> present = new HashSet<>();
        for (EmitterPart part : engine.scene().emitters(state)) {
            long id = part.id();
            present.add(id);
            Acoustics.Cluster cluster = part.cluster();
            Acoustics.Contribution open = Acoustics.contribute(
                    cluster, listener, rangeScale, new double[]{1, 1, 1});
            // This is judged on the unoccluded contribution. If even full transmission is too
            // quiet, no probe is spent and the stored measurement is dropped.
            if (open.power() < KEEP_POWER) {
                occlusion.remove(id);
                continue; // out of earshot, so nothing is measured here.
            }
            // Probe every PROBE_EVERY_TICKS ticks, staggered by id, and blend with the
            // previous measurement.
            double[] through = occlusion.get(id);
            // The id's low two bits offset the tick, which spreads probes of different emitters
            // across ticks. An emitter with no measurement yet is probed at once.
            if (through == null || (tickCount + (int) (id & 3)) % PROBE_EVERY_TICKS == 0) {
                class_238 box = new class_238(
                        cluster.minX(), cluster.minY(), cluster.minZ(),
                        cluster.maxX() + 1, cluster.maxY() + 1, cluster.maxZ() + 1);
                double[] measured = AcousticProbe
                        .transmission(client.field_1687, client.field_1724, eye, vec(open.position()), box, underwater);
                if (through == null) {
                    through = measured;
                } else {
                    for (int b = 0; b < through.length; b++) {
                        // Each probe moves the stored value halfway toward the new one. Example:
                        // 1.0 followed by a probe of 0 gives 0.5, then 0.25, so a passing gap
                        // fades rather than switching.
                        through[b] += (measured[b] - through[b]) * 0.5;
                    }
                }
                occlusion.put(id, through);
            }
            Acoustics.Contribution heard = Acoustics.contribute(
                    cluster, listener, rangeScale, through).withId(id);
            // Hysteresis: an existing source stays down to KEEP_POWER, a new one needs
            // CREATE_POWER.
            if (heard.power() >= (hasSource(id) ? KEEP_POWER : CREATE_POWER)) {
                audible.addAll(Acoustics.splitStereo(cluster, heard, listener));
            }
        }
        // Forgets measurements for emitters the scene no longer lists.
        occlusion.keySet().retainAll(present);
        // Band power at the listener before limiting, for heardPower.
        double masterVolume = 1;
        for (Band band : Band.values()) {
            double power = 0;
            for (Acoustics.Contribution c : audible) {
                power += c.power(band);
            }
            // masterVolume is squared because heardPower holds power, not amplitude.
            heardPower[band.ordinal()] = power * masterVolume * masterVolume;
        }
        // Merge down to the engine's source budget, then limit.
        List<Acoustics.Contribution> places = Acoustics.limit(Acoustics.merge(audible, engine.maxSources()));
        // Per-band gain correction applied to every placed source.
        double[] correction = Acoustics.coherenceCorrection(places);

        Set<SourceKey> wanted = new HashSet<>();
        for (Acoustics.Contribution place : places) {
            wanted.add(new SourceKey(place.id(), place.channel()));
        }
        Iterator<Map.Entry<SourceKey, VirtualSource>> it = sources.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<SourceKey, VirtualSource> entry = it.next();
            boolean dropped = entry.getValue().dead();
            if (dropped) {
                // A dead source holds back every new open, whether emitter, reverb or cue, for
                // SOURCE_RETRY_MS.
                sourceRetryAtMs = localNow + SOURCE_RETRY_MS;
            }
            if (dropped || !wanted.contains(entry.getKey())) {
                entry.getValue().close();
                it.remove();
            }
        }
        double master = 1.0;
        for (Acoustics.Contribution place : places) {
            SourceKey key = new SourceKey(place.id(), place.channel());
            VirtualSource source = sources.get(key);
            if (source == null) {
                // A new source cannot be seeded from empty history, so it waits for decoded audio.
                if (localNow < sourceRetryAtMs || history.isEmpty()) {
                    continue; // still waiting to retry, or nothing to seed from.
                }
                source = new VirtualSource(engine.clock(), engine.scene().effects(), timeline, place.id(),
                        vec(place.position()), null, delayTo(place, listener), place.delayMs());
                seed(source, serverNow);
                sources.put(key, source);
            }
            // Updated every tick, since the listener and the equipment move.
            source.moveDelay(delayTo(place, listener));
            source.setFx(engine.scene().beatEffect(state), engine.scene().colorEffect(state), engine.scene().beatFrames(state));
            source.setEquipmentDelay(place.delayMs(), localNow);
            // Per-band amplitude with the correction applied.
            double[] amplitude = new double[Band.COUNT];
            for (int b = 0; b < Band.COUNT; b++) {
                amplitude[b] = place.amplitude()[b] * correction[b];
            }
            source.set(vec(place.position()), master, amplitude, place.channel(),
                    engine.distortionEnabled() ? place.drive() : 1.0);
            source.maybeStart(client, serverNow);
            source.synchronise(localNow);
        }
        updateReverb(client, eye, places, master, serverNow, localNow);
    }

    /** Propagation delay from a place to the listener, or zero when disabled. */
    private double delayTo(Acoustics.Contribution place, Acoustics.Vec listener) {
        return engine.propagationDelayEnabled()
                ? PropagationDelay.delayMs(place.position().distanceTo(listener))
                : 0;
    }

    private void updateReverb(class_310 client, class_243 eye, List<Acoustics.Contribution> places,
                              double master, long serverNow, long localNow) {
        if (!engine.reverbEnabled()) {
            return;
        }
        if (room == null || tickCount % ROOM_EVERY_TICKS == 0) {
            Room measured = RoomProbe.measure(client.field_1687, client.field_1724, eye);
            // Each measurement moves the stored room 35% of the way toward the new one.
            room = room == null ? measured : Room.blend(room, measured, 0.35);
        }
        double[] amplitude = new double[Band.COUNT];
        for (Acoustics.Contribution place : places) {
            for (Band band : Band.values()) {
                // Power adds across incoherent sources.
                amplitude[band.ordinal()] += place.power(band);
            }
        }
        // Back from summed power to amplitude.
        for (int b = 0; b < Band.COUNT; b++) {
            // Example: powers of 0.09 and 0.16 sum to 0.25, which gives an amplitude of 0.5.
            amplitude[b] = Math.sqrt(amplitude[b]);
        }
        // A running reverb stays on until wet falls to REVERB_OFF, while a closed one needs more
        // than REVERB_ON.
        boolean wanted = !places.isEmpty() && room.wet() > (reverbLeft != null ? REVERB_OFF : REVERB_ON);
        if (!wanted) {
            closeReverb();
            return;
        }
        // Both tails open and close together, so reverbRight is non-null whenever reverbLeft is.
        if (reverbLeft != null && (reverbLeft.dead() || reverbRight.dead())) {
            closeReverb();
            sourceRetryAtMs = localNow + SOURCE_RETRY_MS;
        }
        if (reverbLeft == null) {
            if (localNow < sourceRetryAtMs || history.isEmpty()) {
                return;
            }
            reverbLeft = new VirtualSource(engine.clock(), engine.scene().effects(), timeline, REVERB_ID, TAIL_LEFT, new Reverb(44100, false), 0, 0);
            reverbRight = new VirtualSource(engine.clock(), engine.scene().effects(), timeline, REVERB_ID, TAIL_RIGHT, new Reverb(44100, true), 0, 0);
            seed(reverbLeft, serverNow);
            seed(reverbRight, serverNow);
        }
        for (VirtualSource tail : new VirtualSource[]{reverbLeft, reverbRight}) {
            tail.room(room.rt60(), room.damping());
            // The tail level follows the room's wet level.
            tail.set(tail == reverbLeft ? TAIL_LEFT : TAIL_RIGHT, master * room.wet(), amplitude, Acoustics.Channel.BOTH, 1.0);
            tail.maybeStart(client, serverNow);
            tail.synchronise(localNow);
        }
    }

    /** Dry left and right monitor sources while the scene's monitor is active. */
    private void updateCue(class_310 client, long serverNow, long localNow) {
        if (!engine.scene().monitorActive(client, state)) {
            closeCue();
            return;
        }
        if (cueLeft != null && (cueLeft.dead() || cueRight.dead())) {
            closeCue();
            sourceRetryAtMs = localNow + SOURCE_RETRY_MS;
        }
        if (cueLeft == null) {
            if (localNow < sourceRetryAtMs || history.isEmpty()) {
                return;
            }
            cueLeft = new VirtualSource(engine.clock(), engine.scene().effects(), timeline, CUE_ID, TAIL_LEFT, null, true, 0, 0);
            cueRight = new VirtualSource(engine.clock(), engine.scene().effects(), timeline, CUE_ID, TAIL_RIGHT, null, true, 0, 0);
            seed(cueLeft, serverNow);
            seed(cueRight, serverNow);
        }
        double[] flat = {1, 1, 1};
        cueLeft.set(TAIL_LEFT, CUE_LEVEL, flat, Acoustics.Channel.LEFT, 1.0);
        cueRight.set(TAIL_RIGHT, CUE_LEVEL, flat, Acoustics.Channel.RIGHT, 1.0);
        for (VirtualSource ear : new VirtualSource[]{cueLeft, cueRight}) {
            ear.maybeStart(client, serverNow);
            ear.synchronise(localNow);
        }
    }

    private void closeCue() {
        if (cueLeft != null) {
            cueLeft.close();
            cueLeft = null;
        }
        if (cueRight != null) {
            cueRight.close();
            cueRight = null;
        }
    }

    private void closeReverb() {
        if (reverbLeft != null) {
            reverbLeft.close();
            reverbLeft = null;
        }
        if (reverbRight != null) {
            reverbRight.close();
            reverbRight = null;
        }
    }

    /** Offer a new source the history from {@link #SEED_LEAD_MS} ahead of its
     * delayed target. */
    private void seed(VirtualSource source, long serverNow) {
        // Each source plays its target late by its own delay, so history is read from that delayed
        // moment plus SEED_LEAD_MS. Example: an unwrapped target of 10000 ms at serverNow minus
        // the delay seeds from 10200 ms.
        double from = uTargetAt(serverNow - source.delayMs()) + SEED_LEAD_MS;
        for (AudioChunk chunk : history) {
            if (chunk.uEndMs() <= from) {
                continue;
            }
            // Rounds up so no frame before the start is offered. Chunks that start after it keep
            // all their frames.
            int skip = (int) Math.max(0,
                    Math.ceil((from - chunk.uMs()) * 44100.0 / 1000.0));
            AudioChunk part = chunk.without(skip);
            if (part != null) {
                source.offer(part);
            }
        }
    }

    private boolean hasSource(long id) {
        // One id can own several keys, one per channel, so the keys are scanned by id.
        for (SourceKey key : sources.keySet()) {
            if (key.id() == id) {
                return true;
            }
        }
        return false;
    }

    private void closeSources() {
        for (VirtualSource source : sources.values()) {
            source.close();
        }
        sources.clear();
        occlusion.clear();
        closeReverb();
        closeCue();
        room = null;
    }

    private void stopAll() {
        if (current != null) {
            current.close();
            current = null;
        }
        if (next != null) {
            next.close();
            next = null;
        }
        // Pending futures are dropped, and their results are never read.
        loading = null;
        loadingNext = null;
        history.clear();
        pumpedEndDue = Double.NaN;
        stateBase = 0;
        loopBuffer = null;
        looping = false;
        loopCursor = 0;
        replayedU = 0;
        uOffset = 0;
        loopTail.clear();
        // Fresh filter memory too, so the bands do not ring in from the old audio.
        crossoverLeft = new Crossover(44100);
        crossoverRight = new Crossover(44100);
        closeSources();
    }

    @Override
    public void close() {
        stopAll();
    }
}
