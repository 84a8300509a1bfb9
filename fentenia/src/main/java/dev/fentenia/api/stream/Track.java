package dev.fentenia.api.stream;

import dev.fentenia.internal.soundcloud.AudioSource;
import dev.fentenia.internal.soundcloud.TrackInfo;

import java.nio.file.Path;

/**
 * One playable track: a local audio file, or a SoundCloud track whose stream is located by
 * {@link MusicResolver#prepare(Track)} just before it plays.
 */
public final class Track {
    /** The local file, or null for a SoundCloud track. */
    final Path file;
    /** The SoundCloud track, or null for a local file. */
    final TrackInfo info;
    /** The located stream of a prepared SoundCloud track, or null. */
    final AudioSource source;

    Track(Path file) {
        this(file, null, null);
    }

    Track(TrackInfo info, AudioSource source) {
        this(null, info, source);
    }

    private Track(Path file, TrackInfo info, AudioSource source) {
        this.file = file;
        this.info = info;
        this.source = source;
    }

    /** Whether decoding can start at a position rather than only from the beginning. */
    public boolean seekable() {
        return file != null || source != null && source.seekable();
    }
}
