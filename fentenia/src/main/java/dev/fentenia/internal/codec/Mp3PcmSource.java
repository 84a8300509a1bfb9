package dev.fentenia.internal.codec;

import dev.fentenia.internal.codec.mp3.Mp3Decoder;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A local MP3 file decoded to PCM.
 *
 * <p>An MP3 is a run of frames, so playback is sequential; a seek builds a table of frame byte
 * offsets up to the requested frame and restarts a few frames before it, decoding a preroll so
 * the bit reservoir holds what the target frame needs.
 *
 * <p>The frame count and the encoder's delay and padding come from the {@code Xing}/{@code LAME}
 * tag when there is one; otherwise the frames are counted by walking their headers, and only
 * when the total is asked for.
 */
final class Mp3PcmSource implements PcmSource {

    /** The decoder's own delay, added to the encoder delay from a LAME tag. */
    private static final int DECODER_DELAY = 529;

    private final ByteSource source;
    private final SourceInput in;

    private final Layout layout;

    private final Mp3Decoder decoder = new Mp3Decoder();
    private final byte[] frame = new byte[2304];
    private long frameNumber;   // the number of the next frame read
    private long dropBefore;    // frames before this number only build the bit reservoir
    private boolean done;

    // -- seeking --
    private long[] offsets;     // byte offset of each frame up to the seek target
    private int targetFrame;    // the frame number the offsets were built for
    private int back;           // how far before the target the current restart begins
    private int retries;        // restarts taken on the current seek
    private boolean warming;    // still checking the target frame decoded cleanly
    private int okRun;          // consecutive frames decoded without concealment

    /** The parsed structure of a file: where its audio starts and what gets trimmed. */
    record Layout(long audioStart, Mp3Decoder.Header first, int skip,
                  long totalSamples, boolean totalKnown, String title, String artist) {}

    /**
     * Scans a file for its audio start, its first frame, any Xing/LAME frame count and timing,
     * and its ID3 text. The whole-file frame scan is paid only when {@code needTotal} is set,
     * so opening stays cheap however large the file is.
     */
    static Layout layout(ByteSource source, boolean needTotal) throws IOException {
        SourceInput in = new SourceInput(source, 0, 4096);
        long start = 0;
        String title = "", artist = "";
        byte[] id3 = new byte[10];
        if (in.remaining() >= 10) {
            in.readFully(id3);
            if (id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3') {
                // The ID3v2 size is syncsafe, seven bits per byte: bytes 00 00 02 01 give 2 << 7 |
                // 1 = 257.
                int size = (id3[6] & 0x7F) << 21 | (id3[7] & 0x7F) << 14
                        | (id3[8] & 0x7F) << 7 | (id3[9] & 0x7F);
                // The size leaves out the 10-byte header and the 10-byte footer that flag 0x10
                // adds. Example: size 257 with no footer starts the frame search at 267.
                start = 10 + size + ((id3[5] & 0x10) != 0 ? 10 : 0);
                // An empty or oversized tag is still skipped; only its title and artist go unread.
                if (size > 0 && size < 4 * 1024 * 1024) {
                    String[] tags = id3Tags(in, id3[3] & 0xFF, id3[5] & 0xFF, size);
                    title = tags[0];
                    artist = tags[1];
                }
            }
        }

        long first = findFrame(in, start);
        if (first < 0) throw new IOException("This MP3 file holds no audio.");
        in.seek(first);
        byte[] header = in.readBytes(4);
        Mp3Decoder.Header h = Mp3Decoder.parseHeader(header, 0);

        // A Xing/Info tag sits just after the first frame's side information.
        int crc = (header[1] & 0x1) == 0 ? 2 : 0;
        // Side information is 17 or 32 bytes for MPEG-1 mono or stereo, and 9 or 17 for the
        // lower-rate versions. Example: an MPEG-1 stereo frame at 0 with no CRC puts the tag at
        // 36.
        int sideInfo = h.mpeg1() ? (h.channels() == 1 ? 17 : 32) : (h.channels() == 1 ? 9 : 17);
        long tag = first + 4 + crc + sideInfo;
        long audioStart = first;
        int skip = 0;
        long xingFrames = 0;
        boolean lame = false;
        long padding = 0;
        if (tag + 8 <= in.length() && tag + 8 <= first + h.bytes()) {
            in.seek(tag);
            String id = in.fourCc();
            if (id.equals("Xing") || id.equals("Info")) {
                // A Xing or Info frame carries no audio, so playback begins at the frame after it.
                audioStart = first + h.bytes();
                long flags = in.u32be();
                if ((flags & 0x1) != 0) xingFrames = in.u32be();
                // Encoder delay and padding live in the optional LAME info after the Xing fields.
                long lameAt = tag + 8 + ((flags & 0x1) != 0 ? 4 : 0) + ((flags & 0x2) != 0 ? 4 : 0)
                        + ((flags & 0x4) != 0 ? 100 : 0) + ((flags & 0x8) != 0 ? 4 : 0);
                // Example: flags 0x0F put the LAME info at tag + 8 + 4 + 4 + 100 + 4, that is tag
                // + 120.
                if (lameAt + 24 <= first + h.bytes() && lameAt + 24 <= in.length()) {
                    in.seek(lameAt);
                    String encoder = in.fourCc();
                    if (encoder.equals("LAME") || encoder.equals("Lavf") || encoder.equals("Lavc")) {
                        in.seek(lameAt + 21);
                        int b0 = in.u8(), b1 = in.u8(), b2 = in.u8();
                        // Two 12-bit fields packed in three bytes: 0x24 0x02 0x10 give a delay of
                        // 576 and padding of 528.
                        int delay = b0 << 4 | b1 >> 4;
                        padding = (b1 & 0xF) << 8 | b2;
                        if (delay < 4096 && padding < 4096) { // a plausible delay, not garbage
                            lame = true;
                            // Example: a delay of 576 trims 1105 samples from the front.
                            skip = delay + DECODER_DELAY;
                        }
                    }
                }
            } else {
                // Fraunhofer's VBRI tag sits 32 bytes after the header.
                long vbri = first + 4 + crc + 32;
                if (vbri + 4 <= in.length() && vbri + 4 <= first + h.bytes()) {
                    in.seek(vbri);
                    if (in.fourCc().equals("VBRI")) audioStart = first + h.bytes();
                }
            }
        }
        long total = 0;
        boolean known = false;
        if (lame && xingFrames > 0) {
            // Example: 100 frames of 1152 samples, with delay 576 and padding 528, leave 115200 -
            // 1104 = 114096 samples.
            total = Math.max(0, xingFrames * h.samples() - (skip - DECODER_DELAY) - padding);
            known = true;
        } else if (needTotal) {
            // No usable frame count in a tag: count the frames by walking their headers.
            long frames = 0;
            // This reads through the whole file, which is why only probe asks for it.
            for (long p = findFrame(in, audioStart); p >= 0; p = nextFrame(in, p)) frames++;
            total = Math.max(0, frames * h.samples() - (lame ? skip - DECODER_DELAY + padding : 0));
            known = true;
        }
        return new Layout(audioStart, h, skip, total, known, title, artist);
    }

    /** The file's content facts and text metadata, with the frame count settled. */
    static LocalAudio.Info probe(ByteSource source) throws IOException {
        Layout layout = layout(source, true);
        return new LocalAudio.Info(LocalAudio.Format.MP3, layout.first.sampleRate(),
                layout.first.channels(), layout.totalSamples, layout.title, layout.artist);
    }

    Mp3PcmSource(ByteSource source, long positionMs) throws IOException {
        this.source = source;
        layout = layout(source, false);
        in = new SourceInput(source, layout.audioStart);
        // Example: 1500 ms at 44100 Hz is sample 66150.
        long wanted = Math.round(positionMs * (double) layout.first.sampleRate() / 1000.0);
        // Starting at zero leaves no seek state: offsets stays null and no frame is dropped.
        if (wanted > 0) enter(wanted);
    }

    /** Positions the decoder to deliver {@code wanted} output samples. */
    private void enter(long wanted) throws IOException {
        final int spf = layout.first.samples();
        // The trimmed lead counts toward the frame. With skip 1105 and 1152 samples per frame,
        // sample 66150 falls in frame 67255 / 1152 = 58.
        long target = (wanted + layout.skip) / spf;
        // Sized for the target, but at least 16 entries and at first at most 1 << 22; it doubles
        // below if more are needed.
        offsets = new long[(int) Math.min(Math.max(target + 1, 16), 1 << 22)];
        int count = 0;
        // A separate reader, so the scan leaves the playback reader's window and position alone.
        SourceInput scan = new SourceInput(source, 0, 4096);
        long p = findFrame(scan, layout.audioStart);
        for (long f = 0; f <= target && p >= 0; f++) {
            if (count == offsets.length) offsets = Arrays.copyOf(offsets, count * 2);
            offsets[count++] = p;
            if (f < target) p = nextFrame(scan, p);
        }
        if (count == 0 || count <= target) { // the seek is past the end
            done = true;
            return;
        }
        // The bit reservoir is a byte count, so a few pre-roll frames can total well under
        // 512 bytes; pad out past it by size, leaving the target frame itself out. The rewind
        // grows on retry, so a damaged run of frames just walks further back.
        int back = 0;
        long bytes = 0;
        int frames = count - 1;
        // Takes at least three frames and at least 575 bytes before the target, but never goes
        // before frame 0. Example: three 418-byte frames total 1254 bytes, so back is 3.
        for (; frames - back > 0 && (back < 3 || bytes < 511 + 64);
                back++, bytes += offsets[frames - back + 1] - offsets[frames - back]) {}
        targetFrame = frames;
        warming = true;
        restart(back); // start far enough before to build the reservoir
    }

    /** Reopens at {@code frames} before the target, rebuilding the bit reservoir. */
    private void restart(int frames) throws IOException {
        // Capped so the restart never reaches before frame 0.
        back = Math.min(targetFrame, frames);
        frameNumber = targetFrame - back;
        dropBefore = targetFrame;
        in.seek(offsets[(int) frameNumber]);
        // The reset empties the reservoir, so only the preroll frames read from here refill it.
        decoder.reset();
        okRun = 0;
    }

    @Override public int sampleRate() { return layout.first.sampleRate(); }
    @Override public int channels() { return layout.first.channels(); }

    @Override
    public Block next() throws IOException {
        final int spf = layout.first.samples();
        while (!done) {
            // Each read resyncs from the current position, so junk between frames is passed over.
            long at = findFrame(in, in.position());
            if (at < 0) return null;
            in.seek(at);
            byte[] header = in.readBytes(4);
            Mp3Decoder.Header h = Mp3Decoder.parseHeader(header, 0);
            // A header whose rate or channel count differs from the first frame is taken as a
            // false sync, and the search moves on one byte.
            if (h == null || h.sampleRate() != layout.first.sampleRate()
                    || h.channels() != layout.first.channels()) {
                in.seek(at + 1);
                continue;
            }
            System.arraycopy(header, 0, frame, 0, 4);
            // A final frame that is cut short is decoded from the bytes that exist.
            int body = (int) Math.min(h.bytes() - 4, in.remaining());
            in.readFully(frame, 4, body);
            long number = frameNumber++;
            if (number < dropBefore) { // preroll: build the reservoir, keep no output
                decoder.decode(frame, 0, 4 + body);
                okRun = decoder.lastFrameDecoded() ? okRun + 1 : 0;
                continue;
            }
            float[][] samples = decoder.decode(frame, 0, 4 + body);
            if (samples == null) continue;
            boolean ok = decoder.lastFrameDecoded();
            if (warming && number == dropBefore) {
                // Did the frame the seek lands on decode cleanly, after at least two
                // undamaged frames (the first can be clean while still fed damage
                // from before the window)? If not, the reservoir was short: widen
                // the window and try again, or give up and play what this is.
                if (!(ok && okRun >= 2) && retries++ < 5 && back < targetFrame) {
                    restart(back * 2 + 2);
                    continue;
                }
                warming = false;
            }
            okRun = ok ? okRun + 1 : 0;
            // Example: frame 58 with skip 1105 starts at 58 * 1152 - 1105 = 65711.
            long first = number * spf - layout.skip; // absolute output position, pre-trim
            // The encoder delay and the padding may overlap this frame's lead and tail.
            int from = 0, to = samples[0].length;
            // Example: frame 0 with skip 1105 keeps only its last 47 samples, delivered at
            // position 0.
            if (first < 0) from = (int) Math.min(to, -first);
            if (layout.totalKnown && first + to > layout.totalSamples)
                to = (int) Math.max(0, layout.totalSamples - first);
            if (layout.totalKnown && first >= layout.totalSamples) { done = true; return null; }
            // A frame that is trimmed away entirely yields no block, and the next frame is read.
            if (to <= from) continue;
            if (from != 0 || to != samples[0].length) {
                for (int c = 0; c < samples.length; c++)
                    samples[c] = Arrays.copyOfRange(samples[c], from, to);
            }
            return new Block(samples, Math.max(0, first + from));
        }
        return null;
    }

    /**
     * Nothing to release here; the source is closed by the wrapper that LocalAudio.open returns.
     */
    @Override public void close() { }

    /** The position of the frame following the one at {@code at}, or -1. */
    private static long nextFrame(SourceInput in, long at) throws IOException {
        in.seek(at);
        if (in.remaining() < 4) return -1;
        byte[] header = in.readBytes(4);
        Mp3Decoder.Header h = Mp3Decoder.parseHeader(header, 0);
        // If the header at at cannot be parsed, the search resumes one byte later.
        return findFrame(in, h == null ? at + 1 : at + h.bytes());
    }

    /**
     * The first real frame at or after {@code from}. Each candidate is confirmed by
     * following its frame to the next sync with the same rate, so a sync pattern that
     * merely occurs inside audio is rejected rather than sending playback into noise;
     * a candidate too near the end to confirm is accepted as-is.
     */
    private static long findFrame(SourceInput in, long from) throws IOException {
        long limit = in.length();
        byte[] h = new byte[4], n = new byte[4];
        // A byte-at-a-time scan, so a file with no frame is read through to its end.
        for (long p = Math.max(0, from); p + 4 <= limit; p++) {
            in.seek(p);
            if (in.peek() != 0xFF) continue;
            in.readFully(h);
            Mp3Decoder.Header header = Mp3Decoder.parseHeader(h, 0);
            if (header == null) continue;
            long next = p + header.bytes();
            if (next + 4 > limit) return p; // can't confirm; accept rather than drop a tail
            in.seek(next);
            in.readFully(n);
            if (n[0] == 'T' && n[1] == 'A' && n[2] == 'G') return p; // ID3v1 at the end
            Mp3Decoder.Header following = Mp3Decoder.parseHeader(n, 0);
            // Only the rate and MPEG version must agree; the channel mode may differ.
            if (following != null && following.sampleRate() == header.sampleRate()
                    && following.mpeg1() == header.mpeg1()) return p;
        }
        return -1;
    }

    /** Reads the ID3v2 text tags the player shows: {@code {title, artist}}. */
    private static String[] id3Tags(SourceInput in, int version, int flags, int size)
            throws IOException {
        String title = "", artist = "";
        long end = 10 + size;
        in.seek(10);
        // v2.3+ flags bit 0x40 means an extended header precedes the frames;
        // its size must be skipped or every following frame is read shifted.
        // A v2.3 extended header size leaves out its own four bytes;
        // a v2.4 size (syncsafe like the frames) counts the whole header.
        if ((flags & 0x40) != 0 && version >= 3) {
            long extended = version == 4 ? syncsafe(in.readBytes(4)) : in.u32be() + 4;
            in.seek(10 + extended);
        }
        // v2.2 frames have a 3-byte id and a 3-byte size; later versions have a 4-byte id, a
        // 4-byte size and two flag bytes.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        while (in.position() + headerLength <= end) {
            byte[] head = in.readBytes(headerLength);
            if (head[0] == 0) break; // padding
            String id = new String(head, 0, idLength, StandardCharsets.ISO_8859_1);
            long length = version == 2
                    ? (head[3] & 0xFF) << 16 | (head[4] & 0xFF) << 8 | (head[5] & 0xFF)
                    : (version == 4 ? syncsafe(Arrays.copyOfRange(head, 4, 8))
                    : (head[4] & 0xFFL) << 24 | (head[5] & 0xFF) << 16
                    | (head[6] & 0xFF) << 8 | (head[7] & 0xFF));
            long body = in.position();
            // A frame running past the end of the tag ends parsing; any tags already found are
            // kept.
            if (length < 0 || body + length > end) break;
            boolean isTitle = id.equals("TIT2") || id.equals("TT2");
            boolean isArtist = id.equals("TPE1") || id.equals("TP1");
            // Other frames, and text frames of 4096 bytes or more, are stepped over unread.
            if ((isTitle || isArtist) && length >= 1 && length < 4096) {
                byte[] data = in.readBytes((int) length);
                String text = decodeText(data);
                // The first title and the first artist win over any later duplicates.
                if (isTitle && title.isEmpty()) title = text;
                if (isArtist && artist.isEmpty()) artist = text;
            }
            in.seek(body + length);
        }
        return new String[] { title, artist };
    }

    private static long syncsafe(byte[] b) {
        return (b[0] & 0x7FL) << 21 | (b[1] & 0x7F) << 14 | (b[2] & 0x7F) << 7 | (b[3] & 0x7F);
    }

    private static String decodeText(byte[] data) {
        // The first byte names the encoding: 1 is UTF-16 with a byte order mark, 2 is UTF-16BE, 3
        // is UTF-8, and anything else is Latin-1. The caller always passes at least one byte.
        Charset charset = switch (data[0]) {
            case 1 -> StandardCharsets.UTF_16;
            case 2 -> StandardCharsets.UTF_16BE;
            case 3 -> StandardCharsets.UTF_8;
            default -> StandardCharsets.ISO_8859_1;
        };
        String text = new String(data, 1, data.length - 1, charset);
        // Text is cut at the first NUL, which drops any terminator and any further values.
        int nul = text.indexOf('\0');
        if (nul >= 0) text = text.substring(0, nul);
        return text.strip();
    }
}
