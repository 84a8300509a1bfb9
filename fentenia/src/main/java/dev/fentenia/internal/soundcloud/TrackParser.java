/*
 * Turns a SoundCloud track JSON object into a TrackInfo, filling absent, empty or mistyped fields
 * with defaults instead of failing. isFullTrack tells the caller whether an object carries media
 * or must be fetched again by id; parse then reads every field through the small obj, string,
 * number and bool helpers, and transcodings builds the format list, skipping entries that lack a
 * url or a format object.
 */
package dev.fentenia.internal.soundcloud;

import com.google.gson.JsonObject;

import java.util.List;

/**
 * {@code TrackInfo} de l'objet track de SoundCloud. Ce qui manque prend une
 * valeur par defaut; un transcodage sans URL ou sans format est ignore.
 */
final class TrackParser {

    private TrackParser() { }

    static boolean isFullTrack(JsonObject json) {
        // Un objet compact arrive sans media.
        return json.has("title") && json.has("media");
    }

    static TrackInfo parse(JsonObject json) {
        var user = obj(json, "user");
        // Artist falls back from the user's username to label_name, then to "Unknown".
        var artist = string(user, "username",
                string(json, "label_name", "Unknown"));
        // Without a user object, a missing artwork_url gives an empty string rather than an
        // avatar.
        var artwork = string(json, "artwork_url",
                user == null ? "" : string(user, "avatar_url", ""));
        // The larger of the two lengths wins, an absent one counting as 0: duration 30000 with
        // full_duration 215000 gives 215000.
        var duration = Math.max(number(json, "duration"),
                number(json, "full_duration"));
        return new TrackInfo(
                number(json, "id"),
                string(json, "title", "Unknown"),
                artist,
                string(json, "permalink_url", ""),
                duration,
                artwork,
                string(json, "policy", ""),
                bool(json, "streamable", true),
                string(json, "track_authorization", ""),
                transcodings(json));
    }

    private static List<Transcoding> transcodings(JsonObject json) {
        List<Transcoding> out = new java.util.ArrayList<>();
        var media = obj(json, "media");
        // An empty list here leads TranscodingSelector to report the track as unavailable.
        if (media == null || !media.has("transcodings")
                || !media.get("transcodings").isJsonArray()) {
            return out;
        }
        for (var element : media.getAsJsonArray("transcodings")) {
            if (!element.isJsonObject()) continue;
            var t = element.getAsJsonObject();
            var url = string(t, "url", "");
            var format = obj(t, "format");
            if (url.isEmpty() || format == null) continue;
            var preset = string(t, "preset", "");
            var mime = string(format, "mime_type", "");
            var protocol = protocol(string(format, "protocol", ""));
            // The mime type decides first; the preset is only a fallback, and the codec may still
            // stay null.
            var codec = Codec.ofMime(mime);
            if (codec == null) codec = Codec.ofPreset(preset);
            out.add(new Transcoding(url, preset, protocol, mime, codec,
                    quality(string(t, "quality", "sq")),
                    bool(t, "snipped", false),
                    bitrate(preset)));
        }
        return out;
    }

    static Transcoding.Protocol protocol(String value) {
        var v = value.toLowerCase(java.util.Locale.ROOT);
        // This test must come before the exact "hls" match, so a value such as "encrypted-hls" is
        // marked encrypted; any other value, even an empty one, means progressive.
        if (v.contains("encrypted")) return Transcoding.Protocol.ENCRYPTED;
        if (v.equals("hls")) return Transcoding.Protocol.HLS;
        return Transcoding.Protocol.PROGRESSIVE;
    }

    private static Transcoding.Quality quality(String value) {
        return switch (value.toLowerCase(java.util.Locale.ROOT)) {
            case "hq" -> Transcoding.Quality.HIGH;
            case "lq" -> Transcoding.Quality.LOW;
            // A missing quality reads as "sq", and any unknown value also maps to STANDARD.
            default -> Transcoding.Quality.STANDARD;
        };
    }

    /** Le debit d'un preset contenant "_128k" ou semblable. Zero sinon. */
    static int bitrate(String preset) {
        // Only the first match counts, with two or three digits: "mp3_128k" gives 128, while
        // "opus_0_0" gives 0.
        var m = java.util.regex.Pattern
                .compile("_(\\d{2,3})k").matcher(preset);
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    private static JsonObject obj(JsonObject json, String key) {
        return json != null && json.has(key) && json.get(key).isJsonObject()
                ? json.getAsJsonObject(key) : null;
    }

    private static String string(JsonObject json, String key, String fallback) {
        if (json == null || !json.has(key) || !json.get(key).isJsonPrimitive()) {
            return fallback;
        }
        var value = json.get(key).getAsString();
        // An empty value is treated like a missing key.
        return value == null || value.isEmpty() ? fallback : value;
    }

    /**
     * A non-numeric value such as "abc" yields 0, just like an absent key.
     */
    private static long number(JsonObject json, String key) {
        try {
            return json.has(key) && json.get(key).isJsonPrimitive()
                    ? json.get(key).getAsLong() : 0L;
        } catch (NumberFormatException | UnsupportedOperationException e) {
            return 0L;
        }
    }

    private static boolean bool(JsonObject json, String key, boolean fallback) {
        // Only a real JSON boolean counts; the string "true" gives the fallback.
        return json.has(key) && json.get(key).isJsonPrimitive()
                && json.get(key).getAsJsonPrimitive().isBoolean()
                ? json.get(key).getAsBoolean() : fallback;
    }
}
