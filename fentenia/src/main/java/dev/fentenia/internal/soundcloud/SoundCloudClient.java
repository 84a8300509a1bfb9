package dev.fentenia.internal.soundcloud;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Tracks for the queue, from a SoundCloud track or playlist link. Everything
 * this package offers sits behind this class: resolving the link and building
 * the stream.
 */
public final class SoundCloudClient implements AutoCloseable {

    /** The largest stream playlist read, in bytes. */
    private static final int PLAYLIST_LIMIT = 2 * 1024 * 1024;

    /** The most redirections a short link (on.soundcloud.com) may take. */
    private static final int SHORT_LINK_HOPS = 3;

    /**
     * The transport is owned by this client; close() closes it, even one passed to the package
     * constructor.
     */
    private final Transport transport;
    private final SoundCloudApi api;
    private final Set<Codec> decodable;

    /** Assumes every codec can be decoded. */
    public SoundCloudClient() {
        this(new JdkTransport(), EnumSet.allOf(Codec.class));
    }

    /**
     * @param decodable The codecs this environment can decode. The selection of
     *                  the stream adapts to this set.
     */
    public SoundCloudClient(Set<Codec> decodable) {
        this(new JdkTransport(), decodable);
    }

    /**
     * One transport serves the API, the client id lookup and the streams. Set.copyOf takes a
     * snapshot, so later changes to the caller's set do not alter stream selection; a null set or
     * a null element throws NullPointerException.
     */
    SoundCloudClient(Transport transport, Set<Codec> decodable) {
        this.transport = transport;
        this.api = new SoundCloudApi(transport, new ClientIdProvider(transport));
        this.decodable = Set.copyOf(decodable);
    }

    /** Tells whether a hostname is one of SoundCloud's link hosts. */
    public static boolean isLinkHost(String host) {
        if (host == null) return false;
        // Only these four exact names pass, compared without regard to case and the default
        // locale; other subdomains are refused here, unlike UrlPolicy.allowedHost.
        var h = host.toLowerCase(Locale.ROOT);
        return h.equals("soundcloud.com") || h.equals("www.soundcloud.com")
                || h.equals("m.soundcloud.com") || h.equals("on.soundcloud.com");
    }

    /**
     * Resolves a link into tracks, in the order of the playlist.
     *
     * @param link      The link of a track or playlist.
     * @param maxTracks The maximum number of tracks a playlist may have.
     */
    public List<TrackInfo> resolve(String link, int maxTracks)
            throws SoundCloudException {
        // parseLink has accepted a link host, so getHost is not null below.
        var uri = parseLink(link);
        if (uri.getHost().equalsIgnoreCase("on.soundcloud.com")) {
            // Short links are expanded first, so the API resolves the final track or playlist
            // page.
            uri = followShortLink(uri);
        }
        var json = api.resolve(uri.toString());
        // A missing or non-primitive kind becomes an empty string and falls to the
        // unsupported-link case.
        var kind = json.has("kind") && json.get("kind").isJsonPrimitive()
                ? json.get("kind").getAsString() : "";
        return switch (kind) {
            case "track" -> TrackParser.isFullTrack(json)
                    ? List.of(TrackParser.parse(json))
                    // A compact track comes without its media; the full one
                    // comes by id.
                    : fetchTracks(List.of(json.get("id").getAsLong()));
            // Both kinds go through the same reader; one without a tracks array ends as MALFORMED.
            case "playlist", "system-playlist" -> playlist(json, maxTracks);
            default -> throw new SoundCloudException(
                    SoundCloudException.Reason.UNSUPPORTED_LINK,
                    "Use a SoundCloud track or playlist link.");
        };
    }

    /** Reads the tracks of a playlist, completing the compact ones. */
    private List<TrackInfo> playlist(JsonObject json, int maxTracks)
            throws SoundCloudException {
        if (!json.has("tracks") || !json.get("tracks").isJsonArray()) {
            throw new SoundCloudException(SoundCloudException.Reason.MALFORMED,
                    "SoundCloud gave a playlist without its tracks.");
        }
        var elements = json.getAsJsonArray("tracks");
        if (elements.isEmpty()) {
            throw new SoundCloudException(SoundCloudException.Reason.NOT_FOUND,
                    "This playlist has no tracks.");
        }
        // The size is checked on the raw array, before any query, so entries later skipped for
        // lacking an id still count toward maxTracks.
        if (elements.size() > maxTracks) {
            throw new SoundCloudException(
                    SoundCloudException.Reason.UNSUPPORTED_LINK,
                    "Playlist exceeds the queue limit of " + maxTracks + ".");
        }
        // The order of the playlist, kept even when the compact tracks forced
        // a second round of queries by id.
        List<Long> order = new ArrayList<>();
        Map<Long, TrackInfo> known = new HashMap<>();
        List<Long> missing = new ArrayList<>();
        for (var element : elements) {
            // Entries that are not objects or have no id are skipped without error.
            if (element.isJsonObject() && element.getAsJsonObject().has("id")) {
                var t = element.getAsJsonObject();
                long id = t.get("id").getAsLong();
                order.add(id);
                if (TrackParser.isFullTrack(t)) {
                    known.put(id, TrackParser.parse(t));
                } else {
                    missing.add(id);
                }
            }
        }
        // All compact tracks are completed together, in batches of 50, instead of one query each.
        for (var track : fetchTracks(missing)) {
            known.put(track.id(), track);
        }
        List<TrackInfo> out = new ArrayList<>();
        for (long id : order) {
            // An id the second round did not return is dropped silently; an id listed twice in the
            // playlist appears twice.
            if (known.containsKey(id)) out.add(known.get(id));
        }
        // Empty only when every listed track was skipped or left unfetched.
        if (out.isEmpty()) {
            throw new SoundCloudException(SoundCloudException.Reason.NOT_FOUND,
                    "None of the tracks of this playlist is available.");
        }
        return out;
    }

    /** Resolves tracks by id, in batches of 50. */
    private List<TrackInfo> fetchTracks(List<Long> ids)
            throws SoundCloudException {
        List<TrackInfo> out = new ArrayList<>();
        // No ids make no request. 120 ids give three requests: 0 to 50, 50 to 100 and 100 to 120.
        int from = 0;
        while (from < ids.size()) {
            for (var json : api.tracks(
                    ids.subList(from, Math.min(ids.size(), from + 50)))) {
                out.add(TrackParser.parse(json));
            }
            from += 50;
        }
        return out;
    }

    /**
     * Accepts only an https link to a SoundCloud host, without credentials,
     * fragment or non-standard port.
     */
    private static URI parseLink(String link) throws SoundCloudException {
        try {
            // A null link fails in trim and bad syntax fails in URI.create; both are caught below
            // as not a link.
            var uri = URI.create(link.trim());
            // An explicit port 443 is accepted as the https default; any other port is refused.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getRawUserInfo() != null
                    || uri.getPort() != -1 && uri.getPort() != 443
                    || uri.getFragment() != null
                    || !isLinkHost(uri.getHost())) {
                throw new SoundCloudException(
                        SoundCloudException.Reason.UNSUPPORTED_LINK,
                        "Only SoundCloud track and playlist links are supported.");
            }
            return uri;
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new SoundCloudException(
                    SoundCloudException.Reason.UNSUPPORTED_LINK, "This is not a link.");
        }
    }

    /**
     * Follows the redirections of a short link by hand, one at a time. Each
     * target is checked; a target that leaves SoundCloud stops the whole.
     */
    private URI followShortLink(URI uri) throws SoundCloudException {
        for (int hop = 0; hop < SHORT_LINK_HOPS; hop++) {
            // The transport does not follow redirects here, so each Location is checked before it
            // is requested.
            try (var reply = transport.get(uri, Map.of("Accept", "text/html"),
                    false)) {
                var location = reply.header("location");
                // Anything but a 3xx carrying a Location header ends the walk.
                if (reply.status() < 300 || reply.status() >= 400 || location == null) {
                    throw new SoundCloudException(
                            SoundCloudException.Reason.NOT_FOUND,
                            "This short SoundCloud link leads nowhere.");
                }
                // Location may be relative; it resolves against the link just requested.
                var target = uri.resolve(location);
                // Rebuilt from scheme, authority and path only, so query and fragment are dropped
                // before the next request or the API lookup.
                target = new URI(target.getScheme(), target.getAuthority(),
                        target.getPath(), null, null);
                if (!isLinkHost(target.getHost())) {
                    throw new SoundCloudException(
                            SoundCloudException.Reason.UNSUPPORTED_LINK,
                            "This short link does not lead to SoundCloud.");
                }
                // Another short link costs a further hop; after SHORT_LINK_HOPS requests the link
                // counts as leading nowhere.
                if (!target.getHost().equalsIgnoreCase("on.soundcloud.com")) {
                    return target;
                }
                uri = target;
            } catch (SoundCloudException e) {
                // Keeps its own reason instead of being reported as NETWORK below.
                throw e;
            } catch (IOException | URISyntaxException e) {
                throw new SoundCloudException(SoundCloudException.Reason.NETWORK,
                        "Cannot follow this short SoundCloud link.", e);
            }
        }
        throw new SoundCloudException(SoundCloudException.Reason.NOT_FOUND,
                "This short SoundCloud link leads nowhere.");
    }

    /**
     * Builds the audio stream of a track. The stream location is only asked
     * for here, not while the track waits in the queue.
     *
     * @throws SoundCloudException If the track cannot be played: preview only,
     *                             copy protection, unknown formats.
     */
    public AudioSource open(TrackInfo track) throws SoundCloudException {
        // Selection and location run before the try, so their errors reach the caller with their
        // own reasons.
        var chosen = TranscodingSelector.select(track, decodable);
        var location = locate(chosen, track);
        try {
            if (chosen.protocol() == Transcoding.Protocol.PROGRESSIVE) {
                var codec = chosen.codec();
                // A progressive stream takes its codec from the transcoding as is; HLS can still
                // learn it from a master playlist.
                if (codec == null) {
                    throw new SoundCloudException(
                            SoundCloudException.Reason.UNSUPPORTED_FORMAT,
                            "The format of this stream is not known.");
                }
                // The supplier lets the source ask for a fresh location later, with the same
                // client id mapping as locate.
                return new ProgressiveAudioSource(transport, location, codec,
                        containerOf(codec, false), track.durationMs(),
                        () -> locate(chosen, track));
            }
            // A reload asks for a fresh location and loads its playlist anew.
            HlsAudioSource.Reloader reloader =
                    () -> loadMedia(locate(chosen, track), chosen.codec()).playlist;
            // An init segment in the media playlist means fragmented MP4.
            var media = loadMedia(location, chosen.codec());
            return new HlsAudioSource(transport, media.playlist, media.codec,
                    containerOf(media.codec, media.playlist.initUri() != null),
                    reloader);
        } catch (SoundCloudException e) {
            throw e;
        } catch (IOException e) {
            throw new SoundCloudException(SoundCloudException.Reason.NETWORK,
                    "Cannot read the stream of this track.", e);
        }
    }

    private URI locate(Transcoding transcoding, TrackInfo track)
            throws SoundCloudException {
        try {
            return api.mediaLocation(transcoding, track.authorization());
        } catch (SoundCloudException e) {
            // This mapping also applies when a source reloads, since the reloaders call locate
            // too.
            if (e.reason() == SoundCloudException.Reason.CLIENT_ID) {
                // A refused client id here is reported as an unavailable stream.
                throw new SoundCloudException(SoundCloudException.Reason.UNAVAILABLE,
                        "SoundCloud does not give this track's stream to us.", e);
            }
            throw e;
        }
    }

    /** The media playlist which carries the audio, and its codec. */
    private record Media(HlsPlaylist playlist, Codec codec) { }

    private Media loadMedia(URI location, Codec expected) throws IOException {
        var playlist = fetchPlaylist(location);
        var codec = expected;
        // A master playlist is resolved one level down; the chosen variant's codec replaces the
        // expected one.
        if (playlist.isMaster()) {
            // The variant of highest bandwidth among those in a codec we can
            // decode.
            HlsPlaylist.Variant best = null;
            Codec bestCodec = null;
            for (var variant : playlist.variants()) {
                var c = Codec.ofCodecs(variant.codecs());
                // Variants with an unknown or undecodable codec are skipped even when their
                // bandwidth is higher.
                if (c == null || !decodable.contains(c)) continue;
                // Strictly greater, so among equal bandwidths the first listed variant is kept.
                if (best == null || variant.bandwidth() > best.bandwidth()) {
                    best = variant;
                    bestCodec = c;
                }
            }
            if (best == null) {
                throw new SoundCloudException(
                        SoundCloudException.Reason.UNSUPPORTED_FORMAT,
                        "None of the variants of this stream can be played.");
            }
            playlist = fetchPlaylist(best.uri());
            codec = bestCodec;
        }
        // Only one level of nesting is accepted.
        if (playlist.isMaster()) {
            throw new SoundCloudException(SoundCloudException.Reason.MALFORMED,
                    "The stream playlist nests playlists.");
        }
        // Without a master there is no variant codec, so the transcoding's codec must be known.
        if (codec == null) {
            throw new SoundCloudException(
                    SoundCloudException.Reason.UNSUPPORTED_FORMAT,
                    "The format of this stream is not known.");
        }
        return new Media(playlist, codec);
    }

    private HlsPlaylist fetchPlaylist(URI uri) throws IOException {
        // Playlist redirects are followed by the transport, unlike short links.
        try (var reply = transport.get(uri,
                Map.of("Accept", "application/vnd.apple.mpegurl, */*"), true)) {
            // Statuses for a stream that is gone or refused map to UNAVAILABLE; any other non-200
            // counts as a network failure.
            if (reply.status() == 404 || reply.status() == 403
                    || reply.status() == 410) {
                throw new SoundCloudException(
                        SoundCloudException.Reason.UNAVAILABLE,
                        "SoundCloud does not serve this stream (HTTP "
                        + reply.status() + ").");
            }
            if (reply.status() != 200) {
                throw new SoundCloudException(SoundCloudException.Reason.NETWORK,
                        "The stream playlist answered HTTP " + reply.status() + ".");
            }
            // At most 2 MiB, that is 2,097,152 bytes; a longer body fails with an IOException.
            return HlsPlaylist.parse(reply.text(PLAYLIST_LIMIT), uri);
        }
    }

    /**
     * The container the decoder expects. With an init segment, AAC and Opus
     * come in fragmented MP4.
     */
    private static AudioSource.Container containerOf(Codec codec,
            boolean hasInitSegment) {
        // The switch has no default, so a new Codec constant must be given a container here before
        // this compiles.
        return switch (codec) {
            case MP3 -> AudioSource.Container.MPEG_AUDIO;
            case OPUS -> hasInitSegment
                    ? AudioSource.Container.FRAGMENTED_MP4
                    : AudioSource.Container.OGG;
            case AAC -> hasInitSegment
                    ? AudioSource.Container.FRAGMENTED_MP4
                    : AudioSource.Container.ADTS;
        };
    }

    @Override
    public void close() {
        transport.close();
    }
}
