package dev.fentenia.api.stream;

import dev.fentenia.api.playback.TransportTimeline;
import dev.fentenia.internal.codec.ChannelMixer;
import dev.fentenia.internal.codec.PcmSource;
import dev.fentenia.internal.codec.RateConverter;
import dev.fentenia.internal.stream.TempoResampler;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Decodes a track on its own thread into 16-bit little-endian stereo frames at 44100 Hz, at most
 * {@link #AHEAD} frames ahead of what has been polled.
 */
public final class AudioDecoder implements AutoCloseable {
    /** Output samples per frame: 100 ms, so at speed 1.0 each frame ends on a whole millisecond. */
    private static final int FRAME_SAMPLES = 4410;
    /** Frames decoded ahead of the reader: 1.5 s. */
    private static final int AHEAD = 15;

    /** A piece of decoded audio; {@code positionMillis} is the track position at its end. */
    public record Frame(byte[] pcm, int samples, long positionMillis) {
    }

    /** Opens the decoded source; called on the decoding thread. */
    interface Opener {
        PcmSource open() throws IOException;
    }

    private final BlockingQueue<Frame> frames = new ArrayBlockingQueue<>(AHEAD);
    private final Opener opener;
    private final long startMs;
    private final TempoResampler tempo;
    private final double speed;
    private final Thread thread;
    private volatile String error;
    private volatile boolean finished;
    private volatile boolean closed;
    private byte[] pending = new byte[FRAME_SAMPLES * 4];
    private int pendingSamples;
    private long outputSamples;
    private float[] convertedLeft = new float[4096], convertedRight = new float[4096];
    private int converted;

    AudioDecoder(Opener opener, long startMs, double speed) {
        this.opener = opener;
        this.startMs = startMs;
        this.tempo = new TempoResampler(speed);
        this.speed = speed;
        this.thread = Thread.ofPlatform().daemon().name("fentenia-decoder").start(this::run);
    }

    /** The next decoded frame, or null when none is ready yet. */
    public Frame pollFrame() {
        return frames.poll();
    }

    /** Null, or the message of the failure that stopped decoding. */
    public String error() {
        return error;
    }

    /** Whether the end was reached and every frame polled. */
    public boolean done() {
        return finished && frames.isEmpty();
    }

    @Override
    public void close() {
        closed = true;
        thread.interrupt();
    }

    private void run() {
        PcmSource pcm = null;
        try {
            pcm = opener.open();
            // A source that opens before the position (a segment start, say) is trimmed to it.
            long skip = Math.round(startMs * pcm.sampleRate() / 1000.0);
            RateConverter rate = new RateConverter(pcm.sampleRate(), TransportTimeline.SAMPLE_RATE);
            float[] left = new float[0], right = new float[0];
            for (PcmSource.Block block; !closed && (block = pcm.next()) != null; ) {
                int from = Math.clamp(skip - block.firstSample(), 0, block.length());
                if (left.length < block.length()) {
                    left = new float[block.length()];
                    right = new float[block.length()];
                }
                ChannelMixer.toStereo(block.samples(), from, block.length(), left, right);
                rate.process(left, right, 0, block.length() - from, this::convert);
                drain();
            }
            rate.finish(this::convert);
            drain();
            tempo.finish(this::write);
            if (pendingSamples > 0) flush();
            finished = true;
        } catch (InterruptedException e) {
            // Closed while waiting for the reader: nothing more to report.
        } catch (IOException | RuntimeException e) {
            if (!closed) error = e.getMessage() == null ? "Could not decode this track." : e.getMessage();
        } finally {
            if (pcm != null) pcm.close();
        }
    }

    /** Collects the rate converter's output, whose sink cannot wait; {@link #drain()} passes it on. */
    private void convert(float left, float right) {
        if (converted == convertedLeft.length) {
            convertedLeft = Arrays.copyOf(convertedLeft, converted * 2);
            convertedRight = Arrays.copyOf(convertedRight, converted * 2);
        }
        convertedLeft[converted] = left;
        convertedRight[converted++] = right;
    }

    private void drain() throws InterruptedException {
        for (int i = 0; i < converted; i++) tempo.process(toShort(convertedLeft[i]), toShort(convertedRight[i]), this::write);
        converted = 0;
    }

    private void write(short left, short right) throws InterruptedException {
        int at = pendingSamples * 4;
        pending[at] = (byte) left;
        pending[at + 1] = (byte) (left >> 8);
        pending[at + 2] = (byte) right;
        pending[at + 3] = (byte) (right >> 8);
        if (++pendingSamples == FRAME_SAMPLES) flush();
    }

    private void flush() throws InterruptedException {
        outputSamples += pendingSamples;
        byte[] bytes = pendingSamples == FRAME_SAMPLES ? pending : Arrays.copyOf(pending, pendingSamples * 4);
        frames.put(new Frame(bytes, pendingSamples, TransportTimeline.position(startMs, outputSamples, speed)));
        pending = new byte[FRAME_SAMPLES * 4];
        pendingSamples = 0;
    }

    private static short toShort(float sample) {
        return (short) Math.round(Math.clamp(sample, -1f, 1f) * 32767f);
    }
}
