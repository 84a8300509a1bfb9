package dev.fentenia.internal.codec;

import dev.fentenia.internal.soundcloud.AudioSource;

import java.io.IOException;

/**
 * The uniform decoded output every codec produces: blocks of float samples per channel.
 *
 * <p>A decoder has to read the first bytes of its stream to learn the sampling rate and the
 * number of channels, so construction reads from the source and may fail with an
 * {@link IOException}.
 *
 * <p>Every implementation takes ownership of its {@link AudioSource} and closes it in
 * {@link #close()}.
 */
public interface PcmSource extends AutoCloseable {

    /** Decoded samples, one array per channel, starting at {@code firstSample} of the track. */
    record Block(float[][] samples, long firstSample) {

        /**
         * Taken from channel 0; all channels are expected to be equally long.
         */
        public int length() {
            return samples[0].length;
        }
    }

    int sampleRate();

    int channels();

    /** Next decoded block, or null at the end of the track. */
    Block next() throws IOException;

    /**
     * Declared without throws, so callers need not handle the Exception of AutoCloseable.
     */
    @Override
    void close();

    /**
     * Decodes {@code source.open(positionMs)} into PCM.
     *
     * <p>On failure the opened stream and the source are closed before the exception is
     * passed on.
     */
    static PcmSource open(AudioSource source, long positionMs) throws IOException {
        // Declared outside the try, so the catch can close a stream that is already open.
        AudioSource.Opened opened = null;
        try {
            opened = source.open(positionMs);
            return switch (source.codec()) {
                case AAC -> {
                    // Any other container, or any other codec, throws, and the catch then closes
                    // both the opened stream and the source.
                    if (source.container() != AudioSource.Container.FRAGMENTED_MP4) {
                        throw new IOException("AAC is only decoded from fragmented MP4.");
                    }
                    var decoder = new AacPcmSource(opened);
                    // Closing also closes the source.
                    yield new PcmSource() {
                        @Override public int sampleRate() { return decoder.sampleRate(); }
                        @Override public int channels() { return decoder.channels(); }
                        @Override public Block next() throws IOException { return decoder.next(); }
                        @Override public void close() {
                            decoder.close();
                            source.close();
                        }
                    };
                }
                default -> throw new IOException(source.codec() + " cannot be decoded yet.");
            };
        } catch (IOException | RuntimeException e) {
            // Runtime failures are caught too, so the source is never left open. A failure closing
            // the opened stream is swallowed so the original exception is rethrown.
            if (opened != null) try { opened.close(); } catch (IOException ignored) { }
            source.close();
            throw e;
        }
    }
}
