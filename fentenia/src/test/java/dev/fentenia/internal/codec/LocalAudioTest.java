package dev.fentenia.internal.codec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Local files of each format, detected, probed and decoded. The fixtures in {@code audio/} hold
 * 2 s of a 440 Hz sine at half scale, mono, made with Debian's ffmpeg (the Ogg in 0.1 s pages):
 * <pre>
 * T=sine=frequency=440:sample_rate=22050:duration=2,volume=4; A="-metadata artist=Tester"
 * ffmpeg -f lavfi -i $T -c:a pcm_s16le -metadata title="Wav Tone" $A tone.wav
 * ffmpeg -f lavfi -i $T -c:a libvorbis -q:a 0 -page_duration 100000 -metadata title="Ogg Tone" $A tone.ogg
 * ffmpeg -f lavfi -i ${T/22050/44100} -c:a libmp3lame -b:a 48k -id3v2_version 3 \
 *        -metadata title="Mp3 Tone" $A tone.mp3    # ID3v2.3 tags and an Info frame with a LAME tag
 * </pre>
 */
class LocalAudioTest {

    @TempDir
    Path dir;

    @Test
    void wav() throws IOException {
        check(fixture("tone.wav"), LocalAudio.Format.WAV, 22050, "Wav Tone");
    }

    @Test
    void oggVorbis() throws IOException {
        check(fixture("tone.ogg"), LocalAudio.Format.OGG, 22050, "Ogg Tone");
    }

    @Test
    void mp3() throws IOException {
        check(fixture("tone.mp3"), LocalAudio.Format.MP3, 44100, "Mp3 Tone");
    }

    @Test
    void rf64IsAWavToo() throws IOException {
        byte[] bytes = Files.readAllBytes(fixture("tone.wav"));
        System.arraycopy(new byte[] {'R', 'F', '6', '4'}, 0, bytes, 0, 4);
        ByteSource source = ByteSource.of(Files.write(dir.resolve("tone.wav"), bytes));
        assertEquals(LocalAudio.Format.WAV, LocalAudio.probe(source).format());
        source.close();
    }

    @Test
    void otherFilesAreRefused() throws IOException {
        Path file = Files.writeString(dir.resolve("text.mp3"), "Some text, long enough to be looked at.");
        ByteSource source = ByteSource.of(file);
        assertNull(LocalAudio.detect(source));
        var probe = assertThrows(IOException.class, () -> LocalAudio.probe(source));
        source.close();
        var open = assertThrows(IOException.class, () -> LocalAudio.open(ByteSource.of(file), 0));
        assertEquals("This is not a WAV, Ogg Vorbis or MP3 file.", probe.getMessage());
        assertEquals(probe.getMessage(), open.getMessage());
    }

    private static Path fixture(String name) {
        return Path.of("src/test/resources/audio", name);
    }

    /** Detected, probed, decoded whole to the tone, and opened at 1.5 s to the tone from there. */
    private static void check(Path file, LocalAudio.Format format, int rate, String title) throws IOException {
        ByteSource source = ByteSource.of(file);
        assertEquals(format, LocalAudio.detect(source));
        var info = LocalAudio.probe(source);
        source.close();
        assertEquals(new LocalAudio.Info(format, rate, 1, 2L * rate, title, "Tester"), info);
        assertEquals(2000, info.durationMs());

        float[] all = decode(LocalAudio.open(ByteSource.of(file), 0)).samples()[0];
        assertEquals(2 * rate, all.length);     // the encoder's delay and padding trimmed
        assertEquals(440, Tones.frequency(all, rate), 1);
        assertEquals(0.5, Tones.sineLevel(all, 0, rate, 440), 0.03);

        long wanted = rate * 3L / 2;
        PcmSource.Block rest = decode(LocalAudio.open(ByteSource.of(file), 1500));
        // Vorbis starts at a page and MP3 at a frame, less than a tenth of a second before.
        assertTrue(rest.firstSample() <= wanted && rest.firstSample() > wanted - rate / 10,
                "starts at " + rest.firstSample());
        assertEquals(2 * rate - rest.firstSample(), rest.length());
        // In phase with the tone only if the samples are where the block says they are.
        assertEquals(0.5, Tones.sineLevel(rest.samples()[0], rest.firstSample(), rate, 440), 0.03);
    }

    /** Channel 0 of all the blocks, which must follow each other without a gap, as one block. */
    private static PcmSource.Block decode(PcmSource pcm) throws IOException {
        float[] out = new float[0];
        long first = -1;
        try (pcm) {
            for (PcmSource.Block b; (b = pcm.next()) != null; ) {
                if (first < 0) first = b.firstSample();
                assertEquals(first + out.length, b.firstSample());
                out = Arrays.copyOf(out, out.length + b.length());
                System.arraycopy(b.samples()[0], 0, out, out.length - b.length(), b.length());
            }
        }
        return new PcmSource.Block(new float[][] {out}, first);
    }
}
