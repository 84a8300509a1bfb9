package dev.fentenia.internal.codec;

import dev.fentenia.internal.codec.vorbis.VorbisDecoder;

import java.io.IOException;
import java.util.Arrays;

/**
 * Decodes a plain Ogg Vorbis stream packet by packet. A starting point is found by
 * page: playback resumes at the last page whose granule position does not pass the
 * wanted sample.
 *
 * <p>Only Vorbis inside Ogg belongs to this source; anything else is rejected while
 * reading the headers.
 */
final class VorbisPcmSource implements PcmSource {

    /**
     * The parsed Vorbis headers: the reader positioned after them, the input it reads,
     * the decoder they set up, and the comment packet's tags.
     */
    private record Headers(OggPacketReader reader, SourceInput in, VorbisDecoder decoder, String[] tags) {
    }

    /**
     * Reads the three header packets from the start of the stream; anything that is
     * not a Vorbis stream throws.
     */
    private static Headers headers(ByteSource source) throws IOException {
        // Header parsing always starts at byte 0; the reader left after the third header packet is
        // handed on, so nothing is read twice.
        var in = new SourceInput(source, 0);
        var reader = new OggPacketReader(in);
        var packets = new byte[3][];
        for (int i = 0; i < 3; i++) {
            var p = reader.next();
            // The identification, comment and setup packets carry the types 1, 3 and 5 in their
            // first byte, in that order; a missing, empty or out-of-order packet ends the attempt.
            if (p == null || p.data().length == 0 || (p.data()[0] & 0xff) != 2 * i + 1)
                throw new IOException("This Ogg file holds no Vorbis audio.");
            packets[i] = p.data();
        }
        // Only the identification and setup packets configure the decoder; the comment packet is
        // read for its tags alone.
        var decoder = new VorbisDecoder(packets[0], packets[2]);
        return new Headers(reader, in, decoder, VorbisDecoder.tags(packets[1]));
    }

    /**
     * Reads the header packets and scans every page for the track's length in
     * samples, which is the largest granule position any page carries.
     *
     * @param source the stream, beginning to end
     * @throws IOException if the file does not decode as a Vorbis track
     * @return the format, sample rate, channels, length, title and artist
     */
    static LocalAudio.Info probe(ByteSource source) throws IOException {
        var h = headers(source);
        long total = 0;
        OggPacketReader.Page page;
        while ((page = h.reader.skipPage()) != null)
            if (page.granule() > total) total = page.granule();
        return new LocalAudio.Info(LocalAudio.Format.OGG, h.decoder.sampleRate(), h.decoder.channels(),
                total, h.tags[0], h.tags[1]);
    }

    private final OggPacketReader reader;
    private final VorbisDecoder decoder;
    private final SourceInput in;

    /**
     * The next sample to be decoded, and where the track's audio ends: until the
     * last packet tells, the end stays {@link Long#MAX_VALUE}.
     */
    private long position;
    private long end = Long.MAX_VALUE;

    /**
     * @throws IOException if the file does not decode as a Vorbis track
     */
    VorbisPcmSource(ByteSource source, long positionMs) throws IOException {
        var h = headers(source);
        this.in = h.in;
        this.reader = h.reader;
        this.decoder = h.decoder;
        // A millisecond start becomes a sample index, e.g. 1500 ms at 44100 Hz is sample 66150.
        long wanted = Math.round(positionMs * (double) decoder.sampleRate() / 1000.0);
        // A start of 0 or less leaves the reader on the first audio packet with position 0.
        if (wanted > 0) enter(wanted);
    }

    /**
     * Moves to the last page whose granule position does not pass the wanted sample
     * and decodes the packet that ends there to prime the decoder. When no page fits,
     * playback starts at the beginning of the audio.
     */
    private void enter(long wanted) throws IOException {
        // Where the headers ended, so a failed search can return to the first audio page.
        long audioStart = in.position();
        OggPacketReader.Page best = null;
        OggPacketReader.Page page;
        while ((page = reader.skipPage()) != null) {
            if (page.granule() < 0) continue;   // no packet ends on this page
            // The scan stops at the first page past the wanted sample; pages after it are not
            // looked at.
            if (page.granule() > wanted) break;
            best = page;
        }
        if (best == null) {
            // Nothing fits before the wanted sample: start from the beginning.
            reader.reposition(audioStart);
            return;
        }
        // Decode the first finished packet of that page if it carries the page's granule.
        reader.reposition(best.offset());
        OggPacketReader.Packet p;
        while ((p = reader.next()) != null) {
            if (p.granule() < 0) continue;
            if (p.granule() != best.granule()) break;
            decoder.reset();
            // Its samples are dropped: this packet only primes the decoder, and the samples that
            // follow begin at the page's granule.
            decoder.decode(p.data());
            position = best.granule();
            return;
        }
        // No packet matches the page's granule: start from the beginning.
        reader.reposition(audioStart);
        decoder.reset();
    }

    @Override
    public int sampleRate() {
        return decoder.sampleRate();
    }

    @Override
    public int channels() {
        return decoder.channels();
    }

    @Override
    public Block next() throws IOException {
        for (;;) {
            var p = reader.next();
            if (p == null) return null;
            var samples = decoder.decode(p.data());
            // A packet that yields no samples is skipped without moving the position.
            if (samples == null) continue;
            // Only a final packet with a known granule sets the end; until then nothing is
            // trimmed.
            if (p.last() && p.granule() >= 0) end = p.granule();
            long first = position;
            int length = samples[0].length;
            position += length;
            // The position still advances, so every later call also returns null.
            if (first >= end) return null;
            if (first + length > end) {
                // The last packet reaches past the stream's end: trim it.
                int cut = (int) (end - first);
                for (int c = 0; c < samples.length; c++) samples[c] = Arrays.copyOf(samples[c], cut);
            }
            return new Block(samples, first);
        }
    }

    @Override
    public void close() {
        // nothing to release
    }

}
