package dev.fentenia.internal.soundcloud;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * A track served as the segments of an HLS media playlist. It opens at the segment that holds a
 * position, with the init segment in front; a segment the server refuses makes the playlist be
 * loaded anew once.
 */
final class HlsAudioSource implements AudioSource {

    /** Gives a fresh media playlist of the same stream. */
    interface Reloader {
        HlsPlaylist reload() throws IOException;
    }

    private final Transport transport;
    private volatile HlsPlaylist playlist;
    private final Codec codec;
    private final Container container;
    private final Reloader reloader;
    private final long durationMs;

    HlsAudioSource(Transport transport, HlsPlaylist playlist, Codec codec, Container container,
            Reloader reloader) {
        this.transport = transport;
        this.playlist = playlist;
        this.codec = codec;
        this.container = container;
        this.reloader = reloader;
        this.durationMs = playlist.segments().stream().mapToLong(HlsPlaylist.Segment::durationMs).sum();
    }

    @Override
    public Codec codec() {
        return codec;
    }

    @Override
    public Container container() {
        return container;
    }

    @Override
    public long durationMs() {
        return durationMs;
    }

    @Override
    public boolean seekable() {
        return true;
    }

    /** Starts at the segment holding atMs, the last one past the end; its start is exact. */
    @Override
    public Opened open(long atMs) throws IOException {
        var segments = playlist.segments();
        int first = 0;
        long startMs = 0;
        while (first < segments.size() - 1 && startMs + segments.get(first).durationMs() <= atMs) {
            startMs += segments.get(first++).durationMs();
        }
        return new Opened(new Parts(first), startMs, true);
    }

    /** Nothing to free: the transport belongs to the client. */
    @Override
    public void close() { }

    /** The answer for a part: -1 is the init segment, others index the segments. */
    private Transport.Reply fetch(int part) throws IOException {
        var reply = ProgressiveAudioSource.fetch(transport, address(part));
        if (reply == null) {
            playlist = reloader.reload();
            reply = ProgressiveAudioSource.fetch(transport, address(part));
        }
        if (reply == null) throw ProgressiveAudioSource.refused();
        return reply;
    }

    private URI address(int part) throws SoundCloudException {
        var p = playlist;
        var uri = part < 0 ? p.initUri() : part < p.segments().size() ? p.segments().get(part).uri() : null;
        if (uri == null) {
            throw new SoundCloudException(SoundCloudException.Reason.MALFORMED,
                    "The reloaded stream playlist lacks a part of the old one.");
        }
        return uri;
    }

    /** The init segment, then the segments from the first on, each requested when reached. */
    private final class Parts extends InputStream {
        private final int first;
        private int next;
        private Transport.Reply reply;

        Parts(int first) {
            this.first = first;
            this.next = playlist.initUri() != null ? -1 : first;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (len == 0) return 0;
            for (;;) {
                int n = reply == null ? -1 : reply.body().read(b, off, len);
                if (n != -1) return n;
                if (reply != null) reply.close();
                reply = null;
                if (next >= playlist.segments().size()) return -1;
                int part = next;
                next = part < 0 ? first : part + 1;
                reply = fetch(part);
            }
        }

        @Override
        public void close() {
            if (reply != null) reply.close();
            reply = null;
            next = Integer.MAX_VALUE;
        }
    }
}
