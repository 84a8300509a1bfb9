package dev.fentenia.internal.client;

import dev.fentenia.api.acoustics.Band;

import java.util.Arrays;

/** A block of audio as {@link Band} values per frame, stamped with its due time and a separate {@code uMs} time in ms. */
record AudioChunk(float[] bands, double dueMs, double uMs) {

    /** A chunk whose {@code uMs} equals its due time. */
    AudioChunk(float[] bands, double dueMs) {
        this(bands, dueMs, dueMs);
    }

    /** Band values per frame: one set of bands for each of the two channels. */
    static final int CHANNELS = 2 * Band.COUNT;

    /** The number of sample frames in this chunk. */
    int frames() {
        // Integer division, so a trailing partial frame is not counted.
        return bands.length / CHANNELS;
    }

    /** The position just past this chunk in due ms — where the next contiguous chunk begins. */
    double endMs() {
        // Assumes 44100 frames per second. For example, 2205 frames add 50 ms.
        return dueMs + frames() * 1000.0 / 44100.0;
    }

    /** The {@code uMs} time just past this chunk. */
    double uEndMs() {
        return uMs + frames() * 1000.0 / 44100.0;
    }

    /** The first {@code count} sample frames; {@code null} when {@code count} is not positive. */
    AudioChunk head(int count) {
        if (count <= 0) {
            return null;
        }
        if (count >= frames()) {
            // Returns this same chunk and array, not a copy.
            return this;
        }
        return new AudioChunk(Arrays.copyOfRange(bands, 0, count * CHANNELS), dueMs, uMs);
    }

    /** This chunk without its first {@code skipFrames} sample frames; {@code null} when nothing remains. */
    AudioChunk without(int skipFrames) {
        if (skipFrames <= 0) {
            return this;
        }
        if (skipFrames >= frames()) {
            return null;
        }
        // Both times move by the same amount, so the gap between dueMs and uMs is kept. For
        // example, skipping 441 frames moves both by 10 ms.
        double moved = skipFrames * 1000.0 / 44100.0;
        return new AudioChunk(Arrays.copyOfRange(bands, skipFrames * CHANNELS, bands.length),
                dueMs + moved, uMs + moved);
    }
}
