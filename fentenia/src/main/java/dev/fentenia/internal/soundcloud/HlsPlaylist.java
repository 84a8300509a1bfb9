package dev.fentenia.internal.soundcloud;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * An HLS playlist: a master one listing variants, or a media one listing segments. Every address
 * is resolved against the playlist's own.
 */
final class HlsPlaylist {

    /** A stream of a master playlist; codecs is null when not given. */
    record Variant(URI uri, long bandwidth, String codecs) { }

    /** A media segment and its length. */
    record Segment(URI uri, long durationMs) { }

    /** One attribute: a name, then a quoted or bare value. */
    private static final Pattern ATTRIBUTE =
            Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    private final List<Variant> variants = new ArrayList<>();
    private final List<Segment> segments = new ArrayList<>();
    private URI initUri;

    private HlsPlaylist() { }

    static HlsPlaylist parse(String text, URI base) throws SoundCloudException {
        var lines = text.lines().map(String::strip).toList();
        if (lines.isEmpty() || !lines.get(0).equals("#EXTM3U")) {
            throw malformed("This stream playlist is not an HLS playlist.");
        }
        var playlist = new HlsPlaylist();
        // The tag that the next address line belongs to: a variant or a segment.
        Map<String, String> streamInf = null;
        long durationMs = -1;
        try {
            for (var line : lines) {
                if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    streamInf = attributes(line.substring(18));
                } else if (line.startsWith("#EXTINF:")) {
                    var value = line.substring(8);
                    int comma = value.indexOf(',');
                    durationMs = Math.round(Double.parseDouble(
                            comma < 0 ? value : value.substring(0, comma)) * 1000);
                } else if (line.startsWith("#EXT-X-MAP:")) {
                    playlist.initUri = base.resolve(attributes(line.substring(11)).get("URI"));
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    if (streamInf != null) {
                        playlist.variants.add(new Variant(base.resolve(line),
                                Long.parseLong(streamInf.getOrDefault("BANDWIDTH", "0")),
                                streamInf.get("CODECS")));
                    } else if (durationMs >= 0) {
                        playlist.segments.add(new Segment(base.resolve(line), durationMs));
                    }
                    streamInf = null;
                    durationMs = -1;
                }
            }
        } catch (IllegalArgumentException | NullPointerException e) {
            throw malformed("This stream playlist cannot be read.");
        }
        return playlist;
    }

    /** The attributes of a tag, quotes taken off. */
    private static Map<String, String> attributes(String list) {
        Map<String, String> out = new HashMap<>();
        var m = ATTRIBUTE.matcher(list);
        while (m.find()) {
            var value = m.group(2);
            out.put(m.group(1), value.startsWith("\"") ? value.substring(1, value.length() - 1) : value);
        }
        return out;
    }

    private static SoundCloudException malformed(String message) {
        return new SoundCloudException(SoundCloudException.Reason.MALFORMED, message);
    }

    boolean isMaster() {
        return !variants.isEmpty();
    }

    List<Variant> variants() {
        return variants;
    }

    /** The address of the init segment (EXT-X-MAP), or null. */
    URI initUri() {
        return initUri;
    }

    List<Segment> segments() {
        return segments;
    }
}
