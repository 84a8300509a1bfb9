/*
 * Turns the AAC track of a fragmented MP4 stream into PCM blocks. The constructor reads the stream
 * head through Mp4Reader and builds the AacDecoder from the track's config, so the format is known
 * before next is called. next decodes packets and places them on the track timeline after dropping
 * warm-up and encoder-delay samples.
 */
package dev.fentenia.internal.codec;

import dev.fentenia.internal.codec.aac.AacDecoder;
import dev.fentenia.internal.codec.aac.AudioSpecificConfig;
import dev.fentenia.internal.soundcloud.AudioSource;

import java.io.IOException;
import java.util.Arrays;

/** Decodes AAC through {@link Mp4Reader} and {@link AacDecoder}. */
final class AacPcmSource implements PcmSource {

    private final AudioSource.Opened opened;
    private final Mp4Reader reader;
    private final AacDecoder decoder;
    private final Mp4Reader.Track track;
    private final long primingSamples;
    private boolean first = true;

    AacPcmSource(AudioSource.Opened opened) throws IOException {
        this.opened = opened;
        reader = new Mp4Reader(opened.stream());
        track = reader.track();
        if (!track.format().equals("mp4a")) {
            throw new IOException("The stream holds " + track.format() + ", not AAC.");
        }
        decoder = new AacDecoder(AudioSpecificConfig.parse(track.config()));
        // Encoder delay in output samples; with a timescale equal to the sample rate the ticks
        // carry over unchanged, so 2112 ticks become 2112 samples.
        primingSamples = toSamples(track.startOffsetTicks());
    }

    private long toSamples(long ticks) {
        // Rescales track ticks to decoder samples and rounds, e.g. 50 ticks at timescale 1000 and
        // 48000 Hz give 2400.
        return Math.round(ticks * (double) decoder.sampleRate() / track.timescale());
    }

    @Override
    public int sampleRate() {
        return decoder.sampleRate();
    }

    @Override
    public int channels() {
        return decoder.channels();
    }

    @Override
    public Block next() throws IOException {
        for (;;) {
            Mp4Reader.Packet packet = reader.next();
            if (packet == null) return null;

            // Decoding runs before the cold check, so a discarded packet still primes the decoder.
            float[][] samples = decoder.decode(packet.data());
            long at = toSamples(packet.timeTicks()) - primingSamples;

            // The first packet of a seek is a decoder warm-up; throw it away.
            boolean cold = first && packet.timeTicks() > 0;
            first = false;
            if (cold) continue;

            // Drop the encoder delay before the start of the track.
            if (at < 0) {
                // With 2112 samples of delay and 1024-sample packets from time 0, the first two
                // packets fall wholly before the start and are skipped, and the third (at -64)
                // loses 64 samples and starts at 0.
                int drop = (int) Math.min(samples[0].length, -at);
                if (drop >= samples[0].length) continue;
                for (int c = 0; c < samples.length; c++)
                    samples[c] = Arrays.copyOfRange(
                            samples[c], drop, samples[c].length);
                at += drop;
            }

            return new Block(samples, at);
        }
    }

    @Override
    public void close() {
        try {
            // An IOException from closing is swallowed, so close never throws it.
            opened.close();
        } catch (IOException ignored) {
        }
    }
}
