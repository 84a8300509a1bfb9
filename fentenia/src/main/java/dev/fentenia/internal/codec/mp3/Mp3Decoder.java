package dev.fentenia.internal.codec.mp3;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.Obuffer;

import java.io.InputStream;
import java.util.Arrays;

/**
 * MPEG audio Layer III frames decoded one at a time, by JLayer. Frames are fed in file order; the
 * bit reservoir, the bytes a frame borrows from the frames before it, carries over from call to
 * call until {@link #reset()}.
 */
public final class Mp3Decoder {

    /** Layer III bit rates in kbit/s by index, for MPEG-1 and for MPEG-2 and 2.5. */
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] RATES = {44100, 48000, 32000};

    /** JLayer's output for a full-scale signal. */
    private static final float SCALE = 32700f;

    /** What a frame header tells: its MPEG version, channels, length in bytes, samples and rate. */
    public record Header(boolean mpeg1, int channels, int bytes, int samples, int sampleRate) {}

    /**
     * The Layer III frame header in the four bytes at {@code offset}, or {@code null} if they are
     * none: no sync, a reserved version or rate, another layer, or a free or bad bit rate.
     */
    public static Header parseHeader(byte[] bytes, int offset) {
        int b1 = bytes[offset + 1] & 0xFF, b2 = bytes[offset + 2] & 0xFF;
        int version = b1 >> 3 & 3;                  // 3 is MPEG-1, 2 MPEG-2, 0 MPEG-2.5
        int bitrate = b2 >> 4, rate = b2 >> 2 & 3;
        if ((bytes[offset] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0 || version == 1
                || (b1 >> 1 & 3) != 1 || bitrate == 0 || bitrate == 15 || rate == 3) return null;
        boolean mpeg1 = version == 3;
        // E.g. index 0 is 44100 Hz for MPEG-1, 22050 for MPEG-2 and 11025 for MPEG-2.5.
        int sampleRate = RATES[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
        int kbps = (mpeg1 ? MPEG1_KBPS : MPEG2_KBPS)[bitrate];
        // E.g. 128 kbit/s at 44100 Hz makes 417 bytes, 418 with the padding bit.
        int length = (mpeg1 ? 144 : 72) * kbps * 1000 / sampleRate + (b2 >> 1 & 1);
        int channels = (bytes[offset + 3] & 0xC0) == 0xC0 ? 1 : 2;
        return new Header(mpeg1, channels, length, mpeg1 ? 1152 : 576, sampleRate);
    }

    private final Feed feed = new Feed();
    private final Output output = new Output();
    private Decoder decoder;
    private Bitstream bitstream;
    private boolean decoded;

    public Mp3Decoder() {
        reset();
    }

    /** Empties the bit reservoir and the filter history, as before a file's first frame. */
    public void reset() {
        // JLayer keeps its reservoir in a layer decoder tied to one bit stream, so both start anew.
        decoder = new Decoder();
        decoder.setOutputBuffer(output);
        bitstream = new Bitstream(feed);
    }

    /**
     * Decodes one whole frame, header included: its samples per channel in -1.0..1.0, or
     * {@code null} if it fails. A frame whose reservoir bytes are missing, as after a reset,
     * comes out as silence.
     */
    public float[][] decode(byte[] frame, int offset, int length) {
        Header header = parseHeader(frame, offset);
        decoded = false;
        if (header == null) return null;
        feed.set(frame, offset, length);
        try {
            javazoom.jl.decoder.Header h = bitstream.readFrame();
            if (h == null) return null;
            decoder.decodeFrame(h, bitstream);
            bitstream.closeFrame();
        } catch (JavaLayerException | RuntimeException e) {
            // Whatever JLayer buffered of this frame would spoil the next one.
            reset();
            return null;
        }
        // JLayer skips a frame whose main data begins before the reservoir it holds.
        decoded = output.count[0] > 0;
        float[][] samples = new float[header.channels()][];
        for (int c = 0; c < samples.length; c++)
            samples[c] = decoded ? Arrays.copyOf(output.samples[c], output.count[c]) : new float[header.samples()];
        return samples;
    }

    /** Whether the last frame decoded in full, not failed nor filled with silence. */
    public boolean lastFrameDecoded() {
        return decoded;
    }

    /** Hands JLayer the current frame's bytes, then ends, so it never reads past the frame. */
    private static final class Feed extends InputStream {
        private byte[] bytes = new byte[0];
        private int at, end;

        void set(byte[] frame, int offset, int length) {
            bytes = frame;
            at = offset;
            end = offset + length;
        }

        @Override
        public int read() {
            return at < end ? bytes[at++] & 0xFF : -1;
        }

        @Override
        public int read(byte[] target, int offset, int count) {
            if (at >= end) return -1;
            int n = Math.min(count, end - at);
            System.arraycopy(bytes, at, target, offset, n);
            at += n;
            return n;
        }
    }

    /** Collects JLayer's output per channel, scaled to -1.0..1.0 and not clipped. */
    private static final class Output extends Obuffer {
        final float[][] samples = new float[2][1152];
        final int[] count = new int[2];

        @Override
        public void appendSamples(int channel, float[] values) {
            for (float v : values) samples[channel][count[channel]++] = v / SCALE;
        }

        @Override
        public void append(int channel, short value) {
            samples[channel][count[channel]++] = value / SCALE;
        }

        @Override public void write_buffer(int value) { }
        @Override public void close() { }
        @Override public void clear_buffer() { count[0] = count[1] = 0; }
        @Override public void set_stop_flag() { }
    }
}
