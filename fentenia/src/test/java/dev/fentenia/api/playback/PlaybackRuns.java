package dev.fentenia.api.playback;

import dev.fentenia.api.acoustics.Acoustics;
import dev.fentenia.api.acoustics.Band;
import dev.fentenia.api.acoustics.EmitterMix;
import dev.fentenia.api.acoustics.EmitterPart;
import dev.fentenia.api.acoustics.EmitterProfile;
import dev.fentenia.api.effects.EffectFactory;
import dev.fentenia.internal.client.EmitterStream;
import dev.fentenia.internal.client.LiveStreams;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_638;

/**
 * What the playback tests run inside the launcher's class loader, so the mixins apply: a host that hands the engine
 * its states and ticks it and the stand-in client 20 times a second, in a world of one-block speakers around a
 * listener at the origin; seen from outside through plain values.
 */
final class PlaybackRuns {
    private static final class_2960 OVERWORLD = class_2960.method_60655("minecraft", "overworld");
    private static final class_2680 SPEAKER = new class_2680(new class_2248(class_2960.method_60655("test", "speaker")));
    private static final class_310 CLIENT = class_310.method_1551();

    /** Flat and omnidirectional, heard 16 blocks out. */
    private static final EmitterProfile PLAIN = new EmitterProfile() {
        public double coupling() {
            return 0.5;
        }

        public double baseRange() {
            return 16;
        }

        public double response(Band band) {
            return 1;
        }

        public double beaming(Band band) {
            return 0;
        }
    };

    /** A speaker's state: a 2 s track at normal speed. */
    record State(class_2960 dimension, class_2338 pos, int channel, boolean playing, long positionMs, String url,
                 String nextUrl, TrackClock clock, long durationMs, int ratePermille) implements Playback {
        State(class_2338 pos, boolean playing, String url, String nextUrl, TrackClock clock) {
            this(OVERWORLD, pos, 0, playing, 0, url, nextUrl, clock, 2000, TrackClock.NORMAL);
        }
    }

    /** Each state's speaker is the block at its pos, which it lasts as long as. */
    private static final PlaybackScene<State> SCENE = new PlaybackScene<>() {
        public List<EmitterPart> emitters(State state) {
            class_2338 p = state.pos();
            int x = p.method_10263(), y = p.method_10264(), z = p.method_10260();
            return List.of(new EmitterPart(p.hashCode(), new Acoustics.Cluster(PLAIN, 1, 1, 0.5, x, y, z, x, y, z, 0, 1)));
        }

        public double rangeScale(State state) {
            return 1;
        }

        public double nearestMargin(class_243 l, State state) {
            class_2338 p = state.pos();
            int x = p.method_10263(), y = p.method_10264(), z = p.method_10260();
            return EmitterMix.boxDistance(l.field_1352, l.field_1351, l.field_1350, x, y, z, x, y, z)
                    - EmitterMix.audibleRange(PLAIN, 1, 1);
        }

        public boolean exists(class_638 world, State state) {
            return world.method_8320(state.pos()) == SPEAKER;
        }
    };

    private PlaybackRuns() {
    }

    /** An empty world with the listener's eyes at the origin, speakers at {@code pos}, and a synchronised engine. */
    private static PlaybackEngine<State> engine(int maxVoices, class_2338... speakers) {
        CLIENT.field_1687 = new class_638(OVERWORLD);
        CLIENT.field_1724 = new class_1297(new class_243(0.5, 0.5, 0.5));
        for (class_2338 pos : speakers) CLIENT.field_1687.set(pos, SPEAKER);
        ClientClock clock = new ClientClock();
        clock.receive(ClientClock.local(), ClientClock.local() + 1_000_000);
        return new PlaybackEngine<>(clock, new EngineSettings(maxVoices, 12, 100, 500, false, true, true), SCENE);
    }

    /** A track that starts now. */
    private static TrackClock startingNow(PlaybackEngine<State> engine) {
        return new TrackClock(engine.clock().now(), 0, TrackClock.NORMAL);
    }

    /**
     * Hands the engine the states and ticks it and the client {@code ticks} times, 50 ms apart; a late tick is not
     * caught up, since each renders 50 ms of sound.
     */
    private static void run(PlaybackEngine<State> engine, int ticks, State... states) throws InterruptedException {
        for (int tick = 0; tick < ticks; tick++) {
            long due = ClientClock.local() + 50;
            for (State state : states) engine.receive(state);
            engine.tick(CLIENT);
            CLIENT.tick();
            Thread.sleep(Math.max(0, due - ClientClock.local()));
        }
    }

    /**
     * Plays the track for 1.5 s into {@code wav} beside a stream the engine does not own, then stops all and renders
     * 0.5 s more: the heard levels before and after, whether LiveStreams was emptied and the other stream closed.
     */
    static Object[] play(String url, String wav) throws Exception {
        PlaybackEngine<State> engine = engine(4, new class_2338(0, 0, -3));
        CLIENT.method_1483().output(Path.of(wav));
        run(engine, 30, new State(new class_2338(0, 0, -3), true, url, "", startingNow(engine)));
        double[] before = engine.heard();
        EmitterStream other = new EmitterStream(null, EffectFactory.NONE);
        other.queue().offer(new float[6 * 4410], 0);
        LiveStreams.STREAMS.put(class_2960.method_60655("test", "other"), other);
        engine.stopAll();
        run(engine, 10);
        CLIENT.method_1483().output(null);
        return new Object[] {before[Band.MID.ordinal()], engine.heard()[Band.MID.ordinal()],
                LiveStreams.STREAMS.isEmpty(), other.method_19720(4410) == null};
    }

    /**
     * Four speakers 2, 4, 6 and 8 blocks away and two voices: which have a voice after each step, as a string of
     * 'v' (voice), '-' (entry without one) and '.' (no entry), nearest first; last, how many entries are left.
     */
    static String[] voices() throws Exception {
        class_2338[] at = {new class_2338(0, 0, -2), new class_2338(0, 0, -4), new class_2338(0, 0, -6),
                new class_2338(0, 0, -8)};
        PlaybackEngine<State> engine = engine(2, at);
        State[] states = new State[at.length];
        for (int i = 0; i < at.length; i++) states[i] = new State(at[i], true, "", "", startingNow(engine));
        String[] seen = new String[6];
        run(engine, 1, states);
        seen[0] = voices(engine, at);
        // The nearest pauses, and the third moves up.
        states[0] = new State(at[0], false, "", "", startingNow(engine));
        run(engine, 1, states);
        seen[1] = voices(engine, at);
        // The third's speaker is broken; a packet from another dimension is not taken.
        CLIENT.field_1687.clear(at[2]);
        engine.receive(new State(class_2960.method_60655("minecraft", "the_nether"), new class_2338(0, 0, -1), 0, true,
                0, "", "", startingNow(engine), 2000, TrackClock.NORMAL));
        run(engine, 1, states[0], states[1], states[3]);
        seen[2] = voices(engine, at) + engine.entries().size();
        // Only the first two are refreshed: the last is kept until its packet is 7 s old.
        run(engine, 130, states[0], states[1]);
        seen[3] = voices(engine, at);
        run(engine, 20, states[0], states[1]);
        seen[4] = voices(engine, at);
        // The client moves to another dimension.
        CLIENT.field_1687 = new class_638(class_2960.method_60655("minecraft", "the_nether"));
        run(engine, 1);
        seen[5] = String.valueOf(engine.entries().size());
        return seen;
    }

    private static String voices(PlaybackEngine<State> engine, class_2338[] at) {
        StringBuilder seen = new StringBuilder();
        for (class_2338 pos : at) {
            PlaybackEngine.Entry<State> entry = engine.entryAt(CLIENT.field_1687, pos, 0);
            seen.append(entry == null ? '.' : entry.voice == null ? '-' : 'v');
        }
        return seen.toString();
    }

    /**
     * Plays a file that is not there yet, whose track starts in 5 s: the error after 0.5 s; the file appears, and the
     * error 2 s later; then 4 s later, the error and whether a sound plays.
     */
    static Object[] failing(String url, String source) throws Exception {
        PlaybackEngine<State> engine = engine(4, new class_2338(0, 0, -3));
        State state = new State(new class_2338(0, 0, -3), true, url, "",
                new TrackClock(engine.clock().now() + 5000, 0, TrackClock.NORMAL));
        run(engine, 10, state);
        PlaybackEngine.Entry<State> entry = engine.entries().iterator().next();
        String missing = entry.clientError();
        Files.copy(Path.of(source), Path.of(URI.create(url)));
        run(engine, 40, state);
        String waiting = entry.clientError();
        run(engine, 80, state);
        Object[] seen = {missing, waiting, entry.clientError(), !LiveStreams.STREAMS.isEmpty()};
        engine.stopAll();
        return seen;
    }

    /** Plays the 4 s track into {@code wav} for {@code seconds}, on a clock that starts at 0 now and loops from 1 s to 3 s. */
    static void loop(String url, String wav, int seconds) throws Exception {
        PlaybackEngine<State> engine = engine(4, new class_2338(0, 0, -3));
        TrackClock clock = new TrackClock(engine.clock().now(), 0, TrackClock.NORMAL, 1000, 3000);
        CLIENT.method_1483().output(Path.of(wav));
        run(engine, seconds * 20, new State(OVERWORLD, new class_2338(0, 0, -3), 0, true, 0, url, "", clock, 4000,
                TrackClock.NORMAL));
        engine.stopAll();
        CLIENT.method_1483().output(null);
    }

    /**
     * Plays the first track into {@code wav} and hands over to the next where it ends, as the server does, until 0.5 s
     * after that one ends: the tick of the handover.
     */
    static int next(String url, String next, String wav) throws Exception {
        PlaybackEngine<State> engine = engine(4, new class_2338(0, 0, -3));
        TrackClock clock = startingNow(engine);
        CLIENT.method_1483().output(Path.of(wav));
        int handover = (int) (clock.serverTimeAt(2000) - engine.clock().now()) / 50;
        run(engine, handover, new State(new class_2338(0, 0, -3), true, url, next, clock));
        run(engine, 50, new State(new class_2338(0, 0, -3), true, next, "", clock.followedBy(2000)));
        engine.stopAll();
        CLIENT.method_1483().output(null);
        return handover;
    }
}
