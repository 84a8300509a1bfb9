package dev.fentenia.api.playback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.loader.Launcher;

/**
 * The engine as a host mod drives it, on the stand-in game with the mixins applied (see {@link PlaybackRuns}); the
 * tracks are the 2 s, 440 Hz tones in {@code audio/}.
 */
class PlaybackEngineTest {
    /** Samples in one client tick of the rendered WAV. */
    private static final int TICK = 2205;

    @TempDir
    Path dir;

    private static Object run(String method, Object... args) throws Throwable {
        return Launcher.call(PlaybackRuns.class.getName(), method, args);
    }

    private static Path fixture(String name) throws Exception {
        return Path.of(PlaybackEngineTest.class.getResource("/audio/" + name).toURI());
    }

    private static String uri(String name) throws Exception {
        return fixture(name).toUri().toString();
    }

    /** The left channel of the stand-in's rendered WAV (44.1 kHz stereo 16-bit), full scale 1. */
    private static float[] left(Path wav) throws IOException {
        ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(wav)).order(ByteOrder.LITTLE_ENDIAN).position(44);
        float[] left = new float[data.remaining() / 4];
        for (int i = 0; i < left.length; i++, data.getShort()) left[i] = data.getShort() / 32768f;
        return left;
    }

    /** The RMS level of client tick {@code tick}'s samples. */
    private static double level(float[] samples, int tick) {
        double sum = 0;
        for (int i = tick * TICK; i < (tick + 1) * TICK; i++) sum += samples[i] * samples[i];
        return Math.sqrt(sum / TICK);
    }

    /** Nothing but the output's dither (one step up or down). */
    private static boolean silent(float[] samples, int tick) {
        return level(samples, tick) < 1e-4;
    }

    @Test
    void aLocalFilePlaysAtTheSpeakerUntilStopAll() throws Throwable {
        Path wav = dir.resolve("play.wav");
        Object[] seen = (Object[]) run("play", uri("tone.wav"), wav.toString());
        float[] out = left(wav);
        assertEquals(40 * TICK, out.length);
        // The tone is heard in the last half second before stopAll, at 440 Hz: 220 rising zero crossings ...
        int rising = 0;
        for (int i = 20 * TICK + 1; i < 30 * TICK; i++) if (out[i - 1] < 0 && out[i] >= 0) rising++;
        assertEquals(220, rising, 3);
        for (int tick = 20; tick < 30; tick++) assertTrue(level(out, tick) > 0.01, "tick " + tick);
        // ... and none after the tick of the stop, which fades it out.
        for (int tick = 31; tick < 40; tick++) assertTrue(silent(out, tick), "tick " + tick);
        assertTrue((double) seen[0] > 0);
        assertEquals(0.0, seen[1]);
        // LiveStreams is emptied, and a stream the engine did not own is closed too.
        assertEquals(true, seen[2]);
        assertEquals(true, seen[3]);
    }

    @Test
    void theNearestPlayingStatesHaveVoicesAndGoneOnesAreDropped() throws Throwable {
        assertArrayEquals(new String[] {"vv--", "-vv-", "-v.v3", "-v.v", "-v..", "0"}, (String[]) run("voices"));
    }

    @Test
    void aFailingUrlShowsItsErrorAndIsLoadedAgainLater() throws Throwable {
        Path file = dir.resolve("late.wav");
        Object[] seen = (Object[]) run("failing", file.toUri().toString(), fixture("tone.wav").toString());
        assertEquals("There is no file at " + file + ".", seen[0]);
        assertEquals(seen[0], seen[1]);
        assertEquals("", seen[2]);
        assertEquals(true, seen[3]);
    }

    @Test
    void theNextTrackTakesOverWhereTheFirstEnds() throws Throwable {
        Path wav = dir.resolve("next.wav");
        int handover = (int) run("next", uri("tone.wav"), uri("tone.ogg"), wav.toString());
        float[] out = left(wav);
        // The tone goes on unbroken from 0.3 s before the first track's end to the end of the second, 2 s later ...
        double steady = level(out, handover - 6);
        assertTrue(steady > 0.01);
        for (int tick = handover - 5; tick < handover + 36; tick++)
            assertEquals(steady, level(out, tick), steady / 4, "tick " + tick);
        // ... and is not heard again.
        for (int tick = handover + 42; tick < handover + 50; tick++) assertTrue(silent(out, tick), "tick " + tick);
    }

    @Test
    void aLoopingClockRepeatsTheLoopAndNothingPastIt() throws Throwable {
        // A 4 s track, a second each of 330, 440, 660 and 880 Hz; the clock loops from 1 s to 3 s.
        double[] tones = {330, 440, 660, 880};
        byte[] pcm = new byte[tones.length * 44100 * 2];
        for (int i = 0; i < pcm.length / 2; i++) {
            short sample = (short) Math.round(16000 * Math.sin(2 * Math.PI * tones[i / 44100] * i / 44100));
            pcm[2 * i] = (byte) sample;
            pcm[2 * i + 1] = (byte) (sample >> 8);
        }
        Path track = dir.resolve("steps.wav"), wav = dir.resolve("loop.wav");
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(44100, 16, 1, true, false),
                pcm.length / 2), AudioFileFormat.Type.WAVE, track.toFile());
        run("loop", track.toUri().toString(), wav.toString(), 6);
        float[] out = left(wav);
        // Every tick heard holds 440 Hz (22 rising zero crossings, the dither of silence left out), 660 Hz (33) or a
        // turn from one to the other, never 330 or 880 Hz ...
        StringBuilder heard = new StringBuilder();
        for (int tick = 0; tick < out.length / TICK; tick++) {
            if (level(out, tick) < 0.01) continue;
            int rising = 0;
            boolean low = false;
            for (int i = tick * TICK; i < (tick + 1) * TICK; i++) {
                if (out[i] < -0.01) low = true;
                else if (low && out[i] >= 0) {
                    rising++;
                    low = false;
                }
            }
            assertTrue(rising >= 21 && rising <= 34, "tick " + tick + ": " + rising);
            if (rising <= 23) heard.append('4');
            else if (rising >= 32) heard.append('6');
        }
        // ... and the two take turns, a second each, for as long as it plays.
        assertTrue(heard.length() > 80, heard.toString());
        assertTrue(heard.toString().replaceAll("(.)\\1*", "$1").length() >= 5, heard.toString());
    }
}
