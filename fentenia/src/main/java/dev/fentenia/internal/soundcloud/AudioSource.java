package dev.fentenia.internal.soundcloud;

import java.io.IOException;
import java.io.InputStream;

/** A readable audio stream of a track, with its codec, container and duration. */
public interface AudioSource extends AutoCloseable {

    Codec codec();

    Container container();

    long durationMs();

    /** Whether a time in the duration lands on exact bytes. */
    boolean seekable();

    /**
     * Opens the stream at the given position; the result tells from which position its bytes start and whether that
     * position is exact.
     */
    Opened open(long atMs) throws IOException;

    /**
     * Redeclared without a checked exception, so try-with-resources needs no catch.
     */
    @Override
    void close();

    enum Container {
        MPEG_AUDIO, FRAGMENTED_MP4, ADTS, OGG
    }

    /** A stream opened by an {@link AudioSource}, starting at {@link #startMs()}. */
    record Opened(InputStream stream, long startMs, boolean exact) implements AutoCloseable {
        /**
         * Closes only the stream; the source that opened it stays open.
         */
        @Override
        public void close() throws IOException {
            stream.close();
        }
    }
}
