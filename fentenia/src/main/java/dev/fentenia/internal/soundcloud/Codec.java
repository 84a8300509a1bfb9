package dev.fentenia.internal.soundcloud;

import java.util.Locale;

/** The audio codecs the media of a track may use. */
public enum Codec {

    MP3, AAC, OPUS;

    /** The codec of a MIME type, looking at its parameters too. */
    static Codec ofMime(String mime) {
        if (mime == null)
            return null;
        String m = mime.toLowerCase(Locale.ROOT);
        // Only the type before the parameters decides MP3; Opus and AAC are sought in the whole
        // string, so audio/mp4; codecs="opus" gives OPUS.
        String type = m.split(";")[0].trim();
        if (type.equals("audio/mpeg") || type.equals("audio/mp3"))
            return MP3;
        // Before the AAC test, or an MP4 type carrying Opus would read as AAC.
        if (m.contains("opus"))
            return OPUS;
        if (m.contains("mp4a") || m.startsWith("audio/aac") || m.startsWith("audio/mp4")
                || m.startsWith("audio/x-m4a"))
            return AAC;
        return null;
    }

    /** The codec named by an HLS {@code CODECS} attribute list, the first known one. */
    static Codec ofCodecs(String codecs) {
        if (codecs == null)
            return null;
        // Parts are tried in list order; one naming no known codec is passed over.
        for (String part : codecs.toLowerCase(Locale.ROOT).split(",")) {
            String c = part.trim();
            if (c.equals("opus"))
                return OPUS;
            // These mp4a codes name MPEG audio, so they are tested before the mp4a.40. prefix that
            // mp4a.40.34 would also match.
            if (c.equals("mp3") || c.equals("mp4a.40.34") || c.equals("mp4a.6b") || c.equals("mp4a.69"))
                return MP3;
            if (c.startsWith("mp4a.40."))
                return AAC;
        }
        return null;
    }

    /** The codec of a preset name, by its prefix, as in {@code mp3_1_0}. */
    static Codec ofPreset(String preset) {
        if (preset == null)
            return null;
        String p = preset.toLowerCase(Locale.ROOT);
        if (p.startsWith("mp3"))
            return MP3;
        if (p.startsWith("aac"))
            return AAC;
        if (p.startsWith("opus"))
            return OPUS;
        return null;
    }
}
