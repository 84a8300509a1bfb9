package dev.fentenia.internal.codec;

import java.io.IOException;
import java.util.Locale;

/**
 * Format detection and decoder construction for local music files.
 *
 * <p>WAV, Ogg Vorbis and MP3 are decoded in pure Java here and reduced to the same PCM block
 * form. A file is recognized by content, not by name.
 */
public final class LocalAudio {

    private LocalAudio() {}

    public enum Format {
        WAV, OGG, MP3;

        /** The lowercase extension of this format, without the dot. */
        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** What can be learned about a file without decoding its audio. */
    public record Info(Format format, int sampleRate, int channels, long totalSamples,
                       String title, String artist) {
        public long durationMs() {
            // Example: 441000 samples at 44100 Hz give 10000 ms; the result is rounded to the
            // nearest millisecond.
            return Math.round(totalSamples * 1000.0 / sampleRate);
        }
    }

    /** The format the file is in, judged by its content, or {@code null} if it is none we decode. */
    public static Format detect(ByteSource source) throws IOException {
        // Reads go by absolute offset from 0, so detecting consumes nothing the decoder later
        // needs. A file shorter than 12 bytes stops early, and then only the shorter checks below
        // can match.
        byte[] h = new byte[12];
        int n = 0;
        while (n < h.length) {
            int got = source.read(n, h, n, h.length - n);
            if (got <= 0) break;
            n += got;
        }
        // Needs all twelve bytes: a RIFF-style id in bytes 0 to 3 and the WAVE form type in bytes
        // 8 to 11.
        if (n >= 12 && h[0] == 'R' && (h[1] == 'I' && h[2] == 'F' && h[3] == 'F'
                || h[1] == 'F' && h[2] == '6' && h[3] == '4')
                && h[8] == 'W' && h[9] == 'A' && h[10] == 'V' && h[11] == 'E') {
            return Format.WAV;
        }
        if (n >= 4 && h[0] == 'O' && h[1] == 'g' && h[2] == 'g' && h[3] == 'S') {
            return Format.OGG;
        }
        if (n >= 3 && h[0] == 'I' && h[1] == 'D' && h[2] == '3') {
            return Format.MP3;
        }
        // A bare frame sync of eleven set bits, for an MP3 with no ID3 tag. It is tested last
        // because it is the loosest match.
        if (n >= 2 && (h[0] & 0xFF) == 0xFF && (h[1] & 0xE0) == 0xE0) {
            return Format.MP3;
        }
        return null;
    }

    /**
     * Reads a file's format and basic information without decoding its audio.
     */
    public static Info probe(ByteSource source) throws IOException {
        Format format = detect(source);
        if (format == null) {
            throw new IOException("This is not a WAV, Ogg Vorbis or MP3 file.");
        }
        return switch (format) {
            case WAV -> {
                WavPcmSource.Layout layout = WavPcmSource.layout(source);
                yield new Info(format, layout.sampleRate(), layout.channels(), layout.frames(),
                        layout.title(), layout.artist());
            }
            case OGG -> VorbisPcmSource.probe(source);
            case MP3 -> Mp3PcmSource.probe(source);
        };
    }

    /** Opens a decoder over a file, positioned at {@code positionMs}. */
    public static PcmSource open(ByteSource source, long positionMs) throws IOException {
        // The decoder reads from the source as it decodes, so the decoder owns the source and
        // closes it when it is itself closed. If opening fails instead, the source is closed here.
        try {
            Format format = detect(source);
            if (format == null) {
                throw new IOException("This is not a WAV, Ogg Vorbis or MP3 file.");
            }
            PcmSource decoder = switch (format) {
                case WAV -> new WavPcmSource(source, positionMs);
                case OGG -> new VorbisPcmSource(source, positionMs);
                case MP3 -> new Mp3PcmSource(source, positionMs);
            };
            // This wrapper is what closes the source, after the decoder, once playback is done.
            return new PcmSource() {
                @Override public int sampleRate() { return decoder.sampleRate(); }
                @Override public int channels() { return decoder.channels(); }
                @Override public Block next() throws IOException { return decoder.next(); }
                @Override public void close() { decoder.close(); source.close(); }
            };
        } catch (IOException | RuntimeException e) {
            source.close();
            throw e;
        }
    }
}
