package dev.fentenia.api.stream;

import dev.fentenia.internal.codec.ByteSource;
import dev.fentenia.internal.codec.LocalAudio;
import dev.fentenia.internal.codec.PcmSource;
import dev.fentenia.internal.soundcloud.Codec;
import dev.fentenia.internal.soundcloud.SoundCloudClient;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.List;

/**
 * Turns a link into tracks and a track into decoded audio: SoundCloud links, and {@code file:} URIs
 * of local WAV, Ogg Vorbis and MP3 files.
 */
public final class MusicResolver {
    private final int maxQueueSize;
    /** Only AAC is offered to SoundCloud: it is what {@link PcmSource#open} decodes. */
    private final SoundCloudClient soundCloud = new SoundCloudClient(EnumSet.of(Codec.AAC));

    public MusicResolver(int maxQueueSize) {
        this.maxQueueSize = maxQueueSize;
    }

    /** The tracks behind a link: a SoundCloud track or playlist, or one local file. */
    public List<Track> resolve(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url.strip());
        } catch (URISyntaxException e) {
            throw new IOException("This is not a valid link.");
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            Path file = Path.of(uri);
            if (!Files.isRegularFile(file)) throw new IOException("There is no file at " + file + ".");
            // Probing reads the header, so a file that is no audio we decode fails here, not when it plays.
            ByteSource bytes = ByteSource.of(file);
            try {
                LocalAudio.probe(bytes);
            } finally {
                bytes.close();
            }
            return List.of(new Track(file));
        }
        if (uri.getHost() != null && SoundCloudClient.isLinkHost(uri.getHost())) {
            return soundCloud.resolve(url, maxQueueSize).stream().map(info -> new Track(info, null)).toList();
        }
        throw new IOException("Only SoundCloud links and local audio files can be played.");
    }

    /** Locates a SoundCloud track's stream just before it plays; a local file needs nothing. */
    public Track prepare(Track track) {
        if (track.info == null) return track;
        try {
            return new Track(track.info, soundCloud.open(track.info));
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }

    public AudioDecoder decode(Track track) {
        return decode(track, 0, 1.0);
    }

    /** Decodes a prepared track from {@code positionMs} at {@code speed} (0.5 to 2.0). */
    public AudioDecoder decode(Track track, long positionMs, double speed) {
        if (track.file == null && track.source == null) throw new IllegalStateException("The track was not prepared.");
        return new AudioDecoder(() -> track.file != null
                ? LocalAudio.open(ByteSource.of(track.file), positionMs)
                : PcmSource.open(track.source, positionMs), positionMs, speed);
    }
}
