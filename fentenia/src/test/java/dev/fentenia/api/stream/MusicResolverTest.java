package dev.fentenia.api.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fentenia.api.acoustics.EmitterPart;
import dev.fentenia.api.playback.ClientClock;
import dev.fentenia.api.playback.EngineSettings;
import dev.fentenia.api.playback.Playback;
import dev.fentenia.api.playback.PlaybackEngine;
import dev.fentenia.api.playback.PlaybackScene;
import dev.fentenia.internal.codec.Tones;
import dev.fentenia.internal.soundcloud.SoundCloudException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.minecraft.class_243;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.soundcloud.SoundCloudStandIn;

/** Links resolve into tracks that decode to 44100 Hz stereo frames: local files and, through its stand-in, SoundCloud. */
class MusicResolverTest {
    /**
     * The argument caps how many tracks one link may resolve to; the playlist test shows a cap of
     * 2 refusing a three-track set while 3 accepts it.
     */
    private final MusicResolver resolver = new MusicResolver(100);

    /** The decoded left channel and each frame's end position. */
    private record Decoded(float[] left, List<Long> positions, List<Integer> lengths) {
    }

    /**
     * A null frame only means none is ready yet, so the error must still be null and the loop
     * sleeps 2 ms. The 10 s deadline stops a stalled decoder from hanging the test; the assertion
     * after close then fails instead.
     */
    private static Decoded drain(AudioDecoder decoder) throws InterruptedException {
        float[] left = new float[0];
        List<Long> positions = new ArrayList<>();
        List<Integer> lengths = new ArrayList<>();
        long deadline = System.currentTimeMillis() + 10_000;
        while (!decoder.done() && System.currentTimeMillis() < deadline) {
            AudioDecoder.Frame frame = decoder.pollFrame();
            if (frame == null) {
                assertNull(decoder.error());
                Thread.sleep(2);
                continue;
            }
            int at = left.length;
            left = java.util.Arrays.copyOf(left, at + frame.samples());
            for (int i = 0; i < frame.samples(); i++) {
                // Each frame is 4 bytes of 16-bit little-endian stereo, left first. Masking the
                // low byte stops sign extension, and the short cast keeps the sign. Example: bytes
                // 0x00, 0x40 give 16384, or 0.5.
                left[at + i] = (short) ((frame.pcm()[i * 4] & 0xff) | frame.pcm()[i * 4 + 1] << 8) / 32768f;
            }
            positions.add(frame.positionMillis());
            lengths.add(frame.samples());
        }
        decoder.close();
        assertTrue(decoder.done(), "decoding did not finish");
        return new Decoded(left, positions, lengths);
    }

    private Track local(String name) throws Exception {
        // A classpath resource URI stands in for a local file link and must give exactly one
        // track.
        List<Track> tracks = resolver.resolve(MusicResolverTest.class.getResource("/audio/" + name).toURI().toString());
        assertEquals(1, tracks.size());
        return resolver.prepare(tracks.get(0));
    }

    /** Frame positions advance by each frame's length times the speed, from the start position. */
    private static void assertPositions(Decoded decoded, long startMs, double speed) {
        long samples = 0;
        for (int i = 0; i < decoded.positions().size(); i++) {
            samples += decoded.lengths().get(i);
            // The expected end position is the cumulative sample count scaled by speed, within 1
            // ms. Example: 4410 samples at speed 1.5 give 4410 × 1.5 × 1000 / 44100 = 150 ms past
            // the start.
            assertEquals(startMs + samples * speed * 1000 / 44100, decoded.positions().get(i), 1.0);
        }
    }

    @Test
    void localFilesDecodeToTheirToneWithPositionsAdvancingByFrame() throws Exception {
        // Each fixture holds the same 2 s, 440 Hz tone at amplitude 0.5, so one set of checks fits
        // all three formats.
        for (String name : List.of("tone.wav", "tone.ogg", "tone.mp3")) {
            Track track = local(name);
            assertTrue(track.seekable());
            Decoded decoded = drain(resolver.decode(track));
            assertEquals(2.0, decoded.left().length / 44100.0, 0.03, name);
            assertEquals(440, Tones.frequency(decoded.left(), 44100), 1, name);
            assertEquals(0.5, Tones.sineLevel(decoded.left(), 0, 44100, 440), 0.03, name);
            assertPositions(decoded, 0, 1.0);
        }
    }

    @Test
    void decodeFromPositionStartsThereAndSpeedScalesPositions() throws Exception {
        Track track = local("tone.wav");
        // Starting at 1500 ms leaves 0.5 s, about 22050 samples.
        Decoded late = drain(resolver.decode(track, 1500, 1.0));
        assertEquals(0.5, late.left().length / 44100.0, 0.02);
        // In phase with the tone as it stands 1.5 s into the track.
        assertEquals(0.5, Tones.sineLevel(late.left(), 66150, 44100, 440), 0.02);
        assertPositions(late, 1500, 1.0);

        // At 1.5× the output lasts 2 / 1.5 ≈ 1.33 s and the tone rises to 660 Hz, so pitch moves
        // with speed.
        Decoded fast = drain(resolver.decode(track, 0, 1.5));
        assertEquals(2.0 / 1.5, fast.left().length / 44100.0, 0.03);
        assertEquals(440 * 1.5, Tones.frequency(fast.left(), 44100), 2);
        assertPositions(fast, 0, 1.5);

        // A speed of 2.5 is refused outright, while 1.5 above was accepted.
        assertThrows(IllegalArgumentException.class, () -> resolver.decode(track, 0, 2.5));
    }

    @Test
    void soundCloudLinksResolvePrepareAndDecodeUpToTheQueueSize() throws Exception {
        try (var standIn = new SoundCloudStandIn(Path.of(MusicResolverTest.class.getResource("/soundcloud").toURI()),
                0, Integer.getInteger("https.proxyPort"))) {
            Track track = resolver.prepare(resolver.resolve("https://soundcloud.com/tone-maker/tone-440").get(0));
            Decoded decoded = drain(resolver.decode(track));
            assertEquals(440, Tones.frequency(decoded.left(), 44100), 2);
            assertEquals(2.0, decoded.left().length / 44100.0, 0.05);

            String playlist = "https://soundcloud.com/tone-maker/sets/three-tracks";
            // The three-track playlist fits a cap of 3 exactly; a cap of 2 makes resolving the
            // whole link fail.
            assertEquals(3, new MusicResolver(3).resolve(playlist).size());
            assertThrows(SoundCloudException.class, () -> new MusicResolver(2).resolve(playlist));
        }
    }

    @Test
    void missingFilesAndOtherLinksFailAndTheEngineForgetsAFailedResolve(@TempDir Path temp) throws Exception {
        Path file = temp.resolve("later.wav");
        assertEquals("There is no file at " + file + ".",
                assertThrows(IOException.class, () -> resolver.resolve(file.toUri().toString())).getMessage());
        assertEquals("Only SoundCloud links and local audio files can be played.",
                assertThrows(IOException.class, () -> resolver.resolve("https://example.com/song.mp3")).getMessage());

        // The scene has no emitters and always exists, so only the engine's resolve path is
        // exercised.
        PlaybackEngine<Playback> engine = new PlaybackEngine<>(new ClientClock(), EngineSettings.DEFAULT, new PlaybackScene<>() {
            @Override public List<EmitterPart> emitters(Playback state) { return List.of(); }
            @Override public double rangeScale(Playback state) { return 1; }
            @Override public double nearestMargin(class_243 listener, Playback state) { return 0; }
            @Override public boolean exists(class_638 world, Playback state) { return true; }
        });
        var failed = engine.resolve(file.toUri().toString());
        assertThrows(ExecutionException.class, failed::get);
        // Creating the file after the failure lets the second resolve succeed. It can only succeed
        // if the engine dropped the failed future instead of returning it again.
        Files.copy(Path.of(MusicResolverTest.class.getResource("/audio/tone.wav").toURI()), file);
        var retried = engine.resolve(file.toUri().toString());
        assertNotSame(failed, retried);
        assertTrue(retried.get().seekable());
    }
}
