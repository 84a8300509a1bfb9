package dev.fentenia.internal.soundcloud;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * A track served whole from one address. Its bytes carry no index of time, so it always opens at
 * the start; an address the server no longer accepts is located again once.
 */
final class ProgressiveAudioSource implements AudioSource {

    /** Asks for a fresh address of the stream. */
    interface Locator {
        URI locate() throws SoundCloudException;
    }

    private final Transport transport;
    private volatile URI location;
    private final Codec codec;
    private final Container container;
    private final long durationMs;
    private final Locator locator;

    ProgressiveAudioSource(Transport transport, URI location, Codec codec, Container container,
            long durationMs, Locator locator) {
        this.transport = transport;
        this.location = location;
        this.codec = codec;
        this.container = container;
        this.durationMs = durationMs;
        this.locator = locator;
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
        return false;
    }

    /** Opens at the start whatever the position asked: the caller drops what lies before it. */
    @Override
    public Opened open(long atMs) throws IOException {
        var reply = fetch(transport, location);
        if (reply == null) {
            location = locator.locate();
            reply = fetch(transport, location);
        }
        if (reply == null) throw refused();
        return new Opened(reply.body(), 0, true);
    }

    /** Nothing to free: the transport belongs to the client. */
    @Override
    public void close() { }

    /**
     * The answer of a stream address, or null when the server refuses it (403, 404, 410) and the
     * address must be found again.
     */
    static Transport.Reply fetch(Transport transport, URI uri) throws IOException {
        var reply = transport.get(uri, Map.of(), true);
        if (reply.status() == 200) return reply;
        reply.close();
        if (reply.status() == 403 || reply.status() == 404 || reply.status() == 410) return null;
        throw new SoundCloudException(SoundCloudException.Reason.NETWORK,
                "The stream answered HTTP " + reply.status() + ".");
    }

    /** A stream refused again at its fresh address. */
    static SoundCloudException refused() {
        return new SoundCloudException(SoundCloudException.Reason.UNAVAILABLE,
                "SoundCloud no longer serves this stream.");
    }
}
