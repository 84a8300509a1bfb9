package dev.fentenia.internal.codec;

import dev.fentenia.internal.codec.aac.AudioSpecificConfig;
import dev.fentenia.internal.soundcloud.AudioSource;
import dev.fentenia.internal.soundcloud.Codec;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

import static org.junit.jupiter.api.Assertions.*;

/**
 * AAC-LC in fragmented MP4 through {@link PcmSource#open}. The fixtures were made by Debian's ffmpeg 5.1:
 * <pre>
 * ffmpeg -f lavfi -i "aevalsrc=0.5*sin(2*PI*1000*t):s=48000:d=2" -c:a aac -b:a 64k \
 *     -movflags frag_keyframe+empty_moov+delay_moov+default_base_moof tone-1000.m4a
 * ffmpeg -f lavfi -i "aevalsrc=0.5*sin(2*PI*440*t)|0.25*sin(2*PI*1500*t):s=44100:d=2" -c:a aac -b:a 48k \
 *     -avoid_negative_ts disabled -f hls -hls_segment_type fmp4 -hls_time 1 -hls_playlist_type vod \
 *     -hls_segment_filename 'seg%d.m4s' playlist.m3u8
 * </pre>
 * delay_moov and -avoid_negative_ts disabled make ffmpeg write the encoder priming (1024 samples) into the edit list.
 */
class AacDecodeTest {

    /** A source over bytes in memory, as the program's sources hand out a stream. */
    private static final class Source implements AudioSource {
        final Codec codec;
        final Container container;
        final byte[] bytes;
        boolean closed;

        Source(Codec codec, Container container, byte[] bytes) {
            this.codec = codec;
            this.container = container;
            this.bytes = bytes;
        }

        @Override public Codec codec() { return codec; }
        @Override public Container container() { return container; }
        @Override public long durationMs() { return 2000; }
        @Override public boolean seekable() { return false; }
        @Override public Opened open(long atMs) { return new Opened(new ByteArrayInputStream(bytes), 0, true); }
        @Override public void close() { closed = true; }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = AacDecodeTest.class.getResourceAsStream("/aac/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Every channel of the whole track, checking that each block starts where the last ended. */
    private static float[][] decodeAll(PcmSource pcm) throws IOException {
        float[][] all = new float[pcm.channels()][0];
        PcmSource.Block block;
        while ((block = pcm.next()) != null) {
            assertEquals(all[0].length, block.firstSample());
            for (int c = 0; c < all.length; c++) {
                int at = all[c].length;
                all[c] = Arrays.copyOf(all[c], at + block.length());
                System.arraycopy(block.samples()[c], 0, all[c], at, block.length());
            }
        }
        return all;
    }

    /** The amplitude of a sine of the given frequency in x (a single-bin DFT). */
    private static double level(float[] x, double frequency, int rate) {
        double re = 0, im = 0;
        for (int n = 0; n < x.length; n++) {
            re += x[n] * Math.cos(2 * Math.PI * frequency * n / rate);
            im += x[n] * Math.sin(2 * Math.PI * frequency * n / rate);
        }
        return 2 * Math.hypot(re, im) / x.length;
    }

    @Test
    void monoToneDecodesFromSampleZero() throws IOException {
        try (PcmSource pcm = PcmSource.open(new Source(Codec.AAC, AudioSource.Container.FRAGMENTED_MP4,
                resource("tone-1000.m4a")), 0)) {
            assertEquals(48000, pcm.sampleRate());
            assertEquals(1, pcm.channels());
            float[] x = decodeAll(pcm)[0];
            // Two seconds; the encoder pads the last frame.
            assertTrue(x.length >= 96000 && x.length < 96000 + 1024, "length " + x.length);
            assertEquals(0.5, level(Arrays.copyOf(x, 96000), 1000, 48000), 0.02);
            // With the priming trimmed the sine starts at phase 0; left in, it would lag by 1024 samples.
            double error = 0, energy = 0;
            for (int n = 0; n < 4800; n++) {
                double expected = 0.5 * Math.sin(2 * Math.PI * 1000 * n / 48000);
                error += (x[n] - expected) * (x[n] - expected);
                energy += expected * expected;
            }
            assertTrue(error < energy / 100, "error " + error / energy);
        }
    }

    @Test
    void stereoHlsSegmentsDecodeOneToneEachSide() throws IOException {
        // The init segment and then the media segments in playlist order, as an HLS source streams them.
        var bytes = new ByteArrayOutputStream();
        bytes.write(resource("hls/init.mp4"));
        for (String line : new String(resource("hls/playlist.m3u8"), StandardCharsets.UTF_8).split("\n"))
            if (!line.isBlank() && !line.startsWith("#")) bytes.write(resource("hls/" + line.trim()));
        try (PcmSource pcm = PcmSource.open(new Source(Codec.AAC, AudioSource.Container.FRAGMENTED_MP4,
                bytes.toByteArray()), 0)) {
            assertEquals(44100, pcm.sampleRate());
            float[][] x = decodeAll(pcm);
            assertEquals(2, x.length);
            assertTrue(x[0].length >= 88200 && x[0].length < 88200 + 1024, "length " + x[0].length);
            float[] left = Arrays.copyOf(x[0], 88200), right = Arrays.copyOf(x[1], 88200);
            assertEquals(0.5, level(left, 440, 44100), 0.03);
            assertEquals(0.25, level(right, 1500, 44100), 0.015);
            assertEquals(0, level(left, 1500, 44100), 0.001);
            assertEquals(0, level(right, 440, 44100), 0.001);
        }
    }

    @Test
    void otherContainersAndCodecsAreRefused() throws IOException {
        byte[] bytes = resource("tone-1000.m4a");
        var adts = new Source(Codec.AAC, AudioSource.Container.ADTS, bytes);
        assertEquals("AAC is only decoded from fragmented MP4.",
                assertThrows(IOException.class, () -> PcmSource.open(adts, 0)).getMessage());
        assertTrue(adts.closed);
        var opus = new Source(Codec.OPUS, AudioSource.Container.OGG, bytes);
        assertEquals("OPUS cannot be decoded yet.",
                assertThrows(IOException.class, () -> PcmSource.open(opus, 0)).getMessage());
        assertTrue(opus.closed);
    }

    @Test
    void damagedDataEndsInIOException() throws IOException {
        byte[] bytes = resource("tone-1000.m4a");
        // A stream cut inside the moov box fails at open.
        var cut = new Source(Codec.AAC, AudioSource.Container.FRAGMENTED_MP4, Arrays.copyOf(bytes, 200));
        assertThrows(IOException.class, () -> PcmSource.open(cut, 0));
        // Garbled packets fail in the decoder at once rather than play as noise.
        int mdat = new String(bytes, StandardCharsets.ISO_8859_1).indexOf("mdat") + 4;
        byte[] noise = new byte[bytes.length - mdat];
        new Random(0).nextBytes(noise);
        System.arraycopy(noise, 0, bytes, mdat, noise.length);
        try (PcmSource pcm = PcmSource.open(new Source(Codec.AAC, AudioSource.Container.FRAGMENTED_MP4, bytes), 0)) {
            assertThrows(IOException.class, pcm::next);
        }
    }

    @Test
    void heAacReportsTheRateAfterSpectralBandReplication() throws IOException {
        // Object type 5 at 24 kHz (index 6), two channels, output at 48 kHz (index 3), over AAC-LC.
        var config = AudioSpecificConfig.parse(new byte[] {0x2B, 0x11, (byte) 0x88, 0x00});
        assertTrue(config.sbr());
        assertEquals(2, config.objectType());
        assertEquals(3, config.sampleRateIndex());
        assertEquals(48000, config.sampleRate());
    }

    /** A box of the given type around its payload parts. */
    private static byte[] box(String type, byte[]... parts) {
        var out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return ByteBuffer.allocate(8 + out.size()).putInt(8 + out.size())
                .put(type.getBytes(StandardCharsets.ISO_8859_1)).put(out.toByteArray()).array();
    }

    private static byte[] ints(int... values) {
        var b = ByteBuffer.allocate(4 * values.length);
        for (int v : values) b.putInt(v);
        return b.array();
    }

    @Test
    void fragmentsTakeTheAudioTracksOwnDefaults() throws IOException {
        // An audio track 1 and a video track 2; mvex holds each one's defaults, the video's last.
        byte[] moov = box("moov",
                box("trak", box("tkhd", ints(0, 0, 0, 1)), box("mdia", box("hdlr", ints(0, 0), "soun".getBytes()))),
                box("trak", box("tkhd", ints(0, 0, 0, 2)), box("mdia", box("hdlr", ints(0, 0), "vide".getBytes()))),
                box("mvex", box("trex", ints(0, 1, 1, 1024, 3, 0)), box("trex", ints(0, 2, 1, 1, 7, 0))));
        // One run of two audio packets with no sizes or durations of their own, then their data.
        byte[] moof = box("moof", box("traf", box("tfhd", ints(0x020000, 1)), box("trun", ints(0, 2))));
        var stream = new ByteArrayOutputStream();
        stream.writeBytes(moov);
        stream.writeBytes(moof);
        stream.writeBytes(box("mdat", new byte[] {1, 2, 3, 4, 5, 6}));
        var packets = Mp4Reader.readAll(new ByteArrayInputStream(stream.toByteArray()));
        assertEquals(2, packets.size());
        assertArrayEquals(new byte[] {4, 5, 6}, packets.get(1).data());
        assertEquals(1024, packets.get(1).timeTicks());
        assertEquals(1024, packets.get(1).durationTicks());
    }
}
