package dev.fentenia.api.playback;

import net.minecraft.class_2338;
import net.minecraft.class_2960;

/** Common broadcast state required by {@link PlaybackEngine}. Entries are _(pos, channel)_ streams. */
public interface Playback {
    /**
     * A stream is identified by dimension, pos and channel. clock() is read while playing(), and
     * positionMs() otherwise.
     */
    class_2960 dimension();

    class_2338 pos();

    int channel();

    boolean playing();

    long positionMs();

    String url();

    String nextUrl();

    TrackClock clock();

    long durationMs();

    int ratePermille();
}
