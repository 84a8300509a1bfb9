package dev.fentenia.internal.codec;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads WAV samples straight out of the {@code data} chunk: nothing to decode, a seek
 * is only a jump in the file. Any WAV shape that is not uncompressed PCM with one to
 * eight channels is rejected with an explanation.
 *
 * <p>Supports 8 to 32 bit integers and 32 or 64 bit floats, also inside
 * {@code WAVE_FORMAT_EXTENSIBLE}.
 */
final class WavPcmSource implements PcmSource {

    /** Frames per block handed out by {@link #next()}. */
    private static final int BLOCK = 4096;

    /** Where the samples start, how many frames there are, and how they are stored. */
    record Layout(int sampleRate, int channels, int bits, boolean floating,
            long dataStart, long frames, String title, String artist) {
        int frameBytes() {
            // E.g. two channels of 16 bits make a 4 byte frame.
            return channels * bits / 8;
        }
    }

    /**
     * Walks the chunks up to {@code data}, collecting the format and the title and
     * artist of a {@code LIST INFO} chunk; an unsupported shape throws with an
     * explanation. A data size that is unset or larger than the file runs to the
     * file's end.
     *
     * @param source the stream, opened for its whole length
     */
    static Layout layout(ByteSource source) throws IOException {
        var in = new SourceInput(source, 0);
        if (in.length() < 12) throw new IOException("This is not a WAV file.");
        String riff = in.fourCc();
        in.u32le();                     // the RIFF size, unused
        if (!(riff.equals("RIFF") || riff.equals("RF64")) || !in.fourCc().equals("WAVE"))
            throw new IOException("This is not a WAV file.");
        int format = -1;
        int channels = 0;
        int rate = 0;
        int bits = 0;
        int blockAlign = 0;
        long dataStart = -1;
        long dataBytes = 0;
        String title = "";
        String artist = "";
        // A chunk header is 8 bytes, its ID and size; fewer left ends the walk.
        while (in.remaining() >= 8) {
            String id = in.fourCc();
            long size = in.u32le();
            long body = in.position();
            if (id.equals("fmt ")) {
                if (size < 16) throw new IOException("This WAV file has a damaged format header.");
                format = in.u16le();
                channels = in.u16le();
                // A rate above Integer.MAX_VALUE turns negative here and fails the rate check
                // below.
                rate = (int) in.u32le();
                in.u32le();                         // the byte rate, unused
                blockAlign = in.u16le();
                bits = in.u16le();
                if (format == 0xFFFE) {             // WAVE_FORMAT_EXTENSIBLE carries its real format inside
                    // The extensible header needs 40 bytes; its real format tag is the first two
                    // bytes of the sub-format GUID, read last.
                    if (size < 40) throw new IOException("This WAV file has a damaged format header.");
                    in.u16le();                     // cbSize and valid bits per sample, unused
                    in.u16le();
                    in.u32le();                     // the channel mask, unused
                    format = in.u16le();
                }
            } else if (id.equals("data")) {
                // The format must be known before the audio, since the data chunk ends the walk.
                if (format < 0) throw new IOException("This WAV file has its audio before its format.");
                dataStart = body;
                dataBytes = size;
                break;                              // the audio starts here
            } else if (id.equals("LIST") && size >= 4 && size < 1_048_576
                    && in.fourCc().equals("INFO")) { // INAM and IART give title and artist
                long listEnd = body + size;
                while (in.position() + 8 <= listEnd) {
                    String key = in.fourCc();
                    long length = in.u32le();
                    // An entry running past its list stops the list; the chunk is still skipped as
                    // a whole.
                    if (length < 0 || in.position() + length > listEnd) break;   // entry runs past the list
                    String text = new String(in.readBytes((int) length), StandardCharsets.UTF_8)
                            .replace("\0", "").strip();
                    if (key.equals("INAM")) title = text;
                    else if (key.equals("IART")) artist = text;
                    // Odd-length entries are followed by a pad byte, like chunks.
                    if ((length & 1) == 1) in.skip(1);
                }
            }
            // E.g. a 5 byte chunk whose body starts at 100 is followed by the next header at 106.
            in.seek(body + size + (size & 1));      // odd chunks are followed by a pad byte
        }
        if (dataStart < 0) throw new IOException("This WAV file holds no audio.");
        long available = in.length() - dataStart;
        // an unset or oversized data size runs to the end of the file
        if (dataBytes == 0xFFFFFFFFL || (dataBytes == 0 && available > 0) || dataBytes > available)
            dataBytes = available;
        boolean floating = format == 3;
        if (format != 1 && format != 3)
            throw new IOException("This WAV file is not plain PCM (format " + format + "), which is all that is supported.");
        if (channels < 1 || channels > 8)
            throw new IOException("This WAV file has " + channels + " channels.");
        if (rate < 8000 || rate > 384_000)
            throw new IOException("This WAV file is sampled at " + rate + " Hz.");
        boolean sized = floating ? (bits == 32 || bits == 64) : (bits == 8 || bits == 16 || bits == 24 || bits == 32);
        if (!sized)
            throw new IOException("This WAV file has " + bits + "-bit samples.");
        // Besides rejecting odd frames, this makes blockAlign nonzero for the division below,
        // since channels and bits are at least 1 and 8.
        if (blockAlign != channels * bits / 8)
            throw new IOException("This WAV file has an odd frame size.");
        // A trailing partial frame is dropped, e.g. 1001 bytes of 4 byte frames give 250 frames.
        return new Layout(rate, channels, bits, floating, dataStart, dataBytes / blockAlign, title, artist);
    }

    private final SourceInput in;
    private final long end;
    private final Layout layout;

    /**
     * The next frame to be read; {@code end} is the frame count of the {@code data}
     * chunk.
     */
    private long frame;

    /**
     * @throws IOException if the file is not plain PCM with one to eight channels
     */
    WavPcmSource(ByteSource source, long positionMs) throws IOException {
        this.layout = layout(source);
        this.in = new SourceInput(source, layout.dataStart, 64 * 1024);
        long wanted = Math.round(positionMs * (double) layout.sampleRate / 1000.0);
        // A start past the end is clamped to the last frame so next returns null at once.
        this.frame = Math.min(wanted, layout.frames); // a start past the end yields nothing
        this.end = layout.frames;
        // E.g. frame 44100 of 16 bit stereo lies 176400 bytes past the data start.
        in.seek(layout.dataStart + frame * layout.frameBytes());
    }

    @Override
    public int sampleRate() {
        return layout.sampleRate;
    }

    @Override
    public int channels() { // at most eight, checked in layout
        return layout.channels;
    }

    @Override
    public Block next() throws IOException {
        // At most BLOCK frames, so the int cast cannot overflow.
        int count = (int) Math.min(BLOCK, end - frame);
        if (count <= 0) return null;
        int channels = layout.channels;
        int bytesPer = layout.bits / 8;
        // At most 4096 frames of 8 channels of 8 bytes, i.e. 262144 bytes per call.
        var raw = in.readBytes(count * layout.frameBytes());
        var samples = new float[channels][count];
        int at = 0;
        // Frames are interleaved: a frame's samples follow each other channel by channel.
        for (int n = 0; n < count; n++)
            for (int c = 0; c < channels; c++, at += bytesPer)
                samples[c][n] = sample(raw, at);
        var block = new Block(samples, frame);
        frame += count;
        return block;
    }

    /**
     * One little-endian sample scaled to -1.0..1.0. A float sample that is not a
     * finite number becomes silence.
     */
    private float sample(byte[] b, int at) {
        if (layout.floating) {
            if (layout.bits == 32) {
                float v = Float.intBitsToFloat((b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8
                        | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24);
                return Float.isFinite(v) ? v : 0f;
            }
            long bits = 0;
            // Bytes are gathered from the highest down so the result reads as little-endian.
            for (int i = 7; i >= 0; i--) bits = bits << 8 | (b[at + i] & 0xFF);
            double v = Double.longBitsToDouble(bits);
            return Double.isFinite(v) ? (float) v : 0f;
        }
        return switch (layout.bits) {
            case 8 -> ((b[at] & 0xFF) - 128) / 128f;        // 8 bit WAV is unsigned, centered at 128
            // The high byte is left signed to carry the sign; dividing by 32768 maps -32768 to
            // -1.0.
            case 16 -> (b[at] & 0xFF | b[at + 1] << 8) / 32768f;
            // The three bytes fill the top of an int so the top byte gives the sign, then one
            // scale by 2^31 serves 24 and 32 bits.
            case 24 -> ((b[at] & 0xFF) << 8 | (b[at + 1] & 0xFF) << 16 | b[at + 2] << 24) / 2_147_483_648f;
            default -> (b[at] & 0xFF | (b[at + 1] & 0xFF) << 8
                        | (b[at + 2] & 0xFF) << 16 | b[at + 3] << 24) / 2_147_483_648f;
        };
    }

    @Override
    public void close() {
    }

}
