package dev.fentenia.example;

import dev.fentenia.api.acoustics.Acoustics;
import dev.fentenia.api.acoustics.Band;
import dev.fentenia.api.acoustics.EmitterMix;
import dev.fentenia.api.acoustics.EmitterPart;
import dev.fentenia.api.acoustics.EmitterProfile;
import dev.fentenia.api.acoustics.Metering;
import dev.fentenia.api.config.LibConfig;
import dev.fentenia.api.playback.ClientClock;
import dev.fentenia.api.playback.EngineSettings;
import dev.fentenia.api.playback.Playback;
import dev.fentenia.api.playback.PlaybackEngine;
import dev.fentenia.api.playback.PlaybackScene;
import dev.fentenia.api.playback.TrackClock;
import dev.fentenia.api.stream.AudioDecoder;
import dev.fentenia.api.stream.MusicResolver;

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
 * The host's part of playback, as a mod that depends on the library does it: its broadcast state, its scene of one
 * speaker cluster, and a client loop that hands the engine each state and ticks it. The server's part is played here
 * too: it starts the track now and hands over to the next one where the first ends.
 *
 * <p>Arguments: the track's URL (a {@code file:} URI or a SoundCloud link) and, optionally, the next track's URL.
 * System properties: {@code example.seconds} (default 10) and {@code example.wav} (default {@code playback.wav}).
 * It runs through the loader stand-in, which applies the library's mixins to the game's classes:
 * {@code java -cp CLASSPATH standin.loader.Launcher dev.fentenia.example.PlaybackExample URL [NEXT_URL]}.
 */
public final class PlaybackExample {
    private static final class_2960 OVERWORLD = class_2960.method_60655("minecraft", "overworld");
    private static final class_2680 SPEAKER = block("example", "speaker");

    /** A plain speaker: every band at one level, a little beamed, heard 24 blocks out. */
    private static final EmitterProfile PLAIN = new EmitterProfile() {
        @Override public double coupling() {
            return 0.5;
        }

        @Override public double baseRange() {
            return 24;
        }

        @Override public double response(Band band) {
            return 1;
        }

        @Override public double beaming(Band band) {
            return band == Band.HIGH ? 1 : 0;
        }
    };

    private PlaybackExample() {
    }

    /** The mod's broadcast state of one speaker cluster, named by the block at its corner. */
    record Speaker(class_2960 dimension, class_2338 pos, int channel, boolean playing, long positionMs, String url,
                   String nextUrl, TrackClock clock, long durationMs, int ratePermille) implements Playback {
    }

    /** The speaker cluster: two blocks wide and two high from the state's pos, facing south, toward the player. */
    static final class Scene implements PlaybackScene<Speaker> {
        private static Acoustics.Cluster cluster(Speaker state) {
            class_2338 p = state.pos();
            return new Acoustics.Cluster(PLAIN, 4, 2, 0.2, p.method_10263(), p.method_10264(), p.method_10260(),
                    p.method_10263() + 1, p.method_10264() + 1, p.method_10260(), 0, 1);
        }

        @Override public List<EmitterPart> emitters(Speaker state) {
            return List.of(new EmitterPart(1, cluster(state)));
        }

        @Override public double rangeScale(Speaker state) {
            return 1;
        }

        @Override public double nearestMargin(class_243 listener, Speaker state) {
            Acoustics.Cluster c = cluster(state);
            return EmitterMix.boxDistance(listener.field_1352, listener.field_1351, listener.field_1350,
                    c.minX(), c.minY(), c.minZ(), c.maxX(), c.maxY(), c.maxZ())
                    - EmitterMix.audibleRange(PLAIN, c.count(), rangeScale(state));
        }

        /** The speaker stands while its corner block does. */
        @Override public boolean exists(class_638 world, Speaker state) {
            return world.method_8320(state.pos()) == SPEAKER;
        }
    }

    public static void main(String[] args) throws Exception {
        String url = args[0], nextUrl = args.length > 1 ? args[1] : "";
        int seconds = Integer.getInteger("example.seconds", 10);
        Path wav = Path.of(System.getProperty("example.wav", "playback.wav")).toAbsolutePath();

        // The world: a stone floor, the speaker cluster six blocks north of the player and a wool wall beside it.
        class_310 client = class_310.method_1551();
        class_638 world = new class_638(OVERWORLD);
        world.fill(new class_2338(-8, 63, -8), new class_2338(8, 63, 8), block("minecraft", "stone"));
        class_2338 corner = new class_2338(-1, 64, -6);
        world.fill(corner, new class_2338(0, 65, -6), SPEAKER);
        world.fill(new class_2338(2, 64, -7), new class_2338(4, 66, -7), block("minecraft", "white_wool"));
        client.field_1687 = world;
        client.field_1724 = new class_1297(new class_243(0.5, 65.62, 0.5));

        // The library's limits from its config file, and the client clock synchronised to the server's.
        LibConfig config = LibConfig.load();
        EngineSettings settings = new EngineSettings(config.maxMediaVoices, config.maxVirtualSources,
                config.maxQueueSize, EngineSettings.DEFAULT.maxEquipmentDelayMs(), config.enableReverb,
                config.enablePropagationDelay, config.enableDistortion);
        ClientClock clock = new ClientClock();
        for (int i = 0; i < 3; i++) clock.receive(ClientClock.local(), Server.now());
        PlaybackEngine<Speaker> engine = new PlaybackEngine<>(clock, settings, new Scene());

        // The server starts the track now.
        MusicResolver server = new MusicResolver(config.maxQueueSize);
        long length = Server.length(server, url), nextLength = nextUrl.isEmpty() ? 0 : Server.length(server, nextUrl);
        Speaker state = new Speaker(OVERWORLD, corner, 0, true, 0, url, nextUrl,
                new TrackClock(Server.now(), 0, TrackClock.NORMAL), length, TrackClock.NORMAL);

        client.method_1483().output(wav);
        System.out.println("Rendering " + seconds + " s to " + wav);
        for (int tick = 1; tick <= seconds * 20; tick++) {
            // Each client tick renders 50 ms of sound, so a late tick is not caught up.
            long due = ClientClock.local() + 50;
            // Where the track ends, the server hands over to the next one on the same clock.
            if (!state.nextUrl().isEmpty() && state.clock().positionAt(Server.now()) >= state.durationMs()) {
                state = new Speaker(OVERWORLD, corner, 0, true, 0, state.nextUrl(), "",
                        state.clock().followedBy(state.durationMs()), nextLength, TrackClock.NORMAL);
            }
            engine.receive(state);
            engine.tick(client);
            client.tick();
            if (tick % 20 == 0) {
                StringBuilder line = new StringBuilder(String.format("%3d s  heard %5.1f dB", tick / 20,
                        Metering.totalDb(engine.heard())));
                for (PlaybackEngine.Entry<Speaker> entry : engine.entries())
                    if (!entry.clientError().isEmpty()) line.append("  error: ").append(entry.clientError());
                System.out.println(line);
            }
            Thread.sleep(Math.max(0, due - ClientClock.local()));
        }
        engine.stopAll();
        client.method_1483().output(null);
    }

    private static class_2680 block(String namespace, String path) {
        return new class_2680(new class_2248(class_2960.method_60655(namespace, path)));
    }

    /** The server's part, played in this process: its clock, and the length of a track, learnt by decoding it. */
    static final class Server {
        static long now() {
            return System.currentTimeMillis();
        }

        /** Zero when the track cannot be had: the client then shows why. */
        static long length(MusicResolver resolver, String url) {
            long end = 0;
            try (AudioDecoder decoder = resolver.decode(resolver.prepare(resolver.resolve(url).get(0)))) {
                while (!decoder.done() && decoder.error() == null) {
                    AudioDecoder.Frame frame = decoder.pollFrame();
                    if (frame == null) Thread.sleep(1);
                    else end = frame.positionMillis();
                }
            } catch (Exception e) {
                return 0;
            }
            return end;
        }
    }
}
