package dev.fentenia.internal.codec.vorbis;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/// Decoder for Vorbis I audio.
///
/// The decoder is set up from the identification and setup headers and then
/// converts audio packets into PCM vectors, one per channel. Only floor type 1
/// is supported; unsupported features and non-Vorbis data raise an error.
public final class VorbisDecoder {

    // # INFORMATION

    /// Number of channels.
    private final int channels;

    /// Sampling rate in Hz.
    private final int sampleRate;

    // # HEADERS

    /// Short block size, a power of two from 64 to 8192.
    private final int shortBlock;

    /// Long block size, a power of two from 64 to 8192.
    private final int longBlock;

    /// The codebooks of the stream.
    private final Codebook[] books;

    /// The floors of the stream.
    private final Floor1[] floors;

    /// The residues of the stream.
    private final Residue[] residues;

    /// The mapping rules of the stream.
    private final Mapping[] mappings;

    /// Modes of the stream.
    private record Mode(boolean longBlock, int mapping) {
    }

    /// Mapping rules of a vorbis stream.
    private record Mapping(int submaps, int[] couplingMagnitude,
            int[] couplingAngle, int[] mux, int[] floor, int[] residue) {
    }

    /// The modes of the stream.
    private final Mode[] modes;

    // # WORKING MEMORY

    /// MDCTs for all block sizes.
    private final Mdct mdctShort, mdctLong;

    /// Window slopes for all block sizes.
    private final float[] slopeShort, slopeLong;

    /// Previous block data for overlap-add.
    private float[][] previous;

    /// Current block data for overlap-add.
    private float[][] current;

    /// Size of the previous block, zero initially.
    private int previousSize;

    /// Transform window.
    private final float[] window;

    /// Spectrum vector for each channel.
    private final float[][] spectrum;

    /// Residue vector for each channel.
    private final float[][] residue;

    /// Current floor, for all channels.
    ///
    /// The buffers can be shared because floor decoding is done for an entire
    /// vector at a time.
    private final int[] y = new int[80];
    /**
     * These are shared with y and sized to 80. The constructor rejects floors with more points
     * than that.
     */
    private final int[] finalY = new int[80];
    private final boolean[] step2 = new boolean[80];

    /// Temporary "floor used on this channel during this frame"
    private final boolean[] floorUsed;

    /// Temporary array of "channels to skip during this frame".
    private final boolean[] skip;

    /// Creates a decoder from the initial headers.
    ///
    ///  @param identification the identification header
    ///  @param setup the setup header
    ///  @throws IOException if Vorbis headers are damaged or unsupported
    public VorbisDecoder(byte[] identification, byte[] setup)
            throws IOException {

        // Identification header.
        VorbisBits id = new VorbisBits(identification);
        // The identification header is packet type 1 followed by the ASCII bytes of "vorbis". The
        // setup header uses type 5.
        if (id.read(8) != 1 || !isVorbis(id)) {
            throw new IOException("This is not a Vorbis stream.");
        }
        // Only Vorbis version 0 is accepted.
        if (id.read(32) != 0) {
            throw new IOException("This Vorbis stream is of a version that is"
                    + " not supported.");
        }
        channels = id.read(8);
        sampleRate = id.read(32);
        id.read(32); // maximum bit rate
        id.read(32); // nominal bit rate
        id.read(32); // minimum bit rate
        // The low nibble is the short exponent and the high nibble the long one. For example, 0xB8
        // gives 256 and 2048.
        int sizes = id.read(8);
        int exponent0 = sizes & 15;
        int exponent1 = sizes >> 4;
        // The framing bit must be set. Checking end-of-packet catches a truncated header, whose
        // missing fields would otherwise read as zero.
        if (!id.flag() || id.eop()) {
            throw new IOException("This Vorbis stream has a damaged header.");
        }
        if (channels < 1 || channels > 8) {
            throw new IOException("This Vorbis stream has " + channels
                    + " channels.");
        }
        if (sampleRate < 8000 || sampleRate > 384_000) {
            throw new IOException("This Vorbis stream is sampled at "
                    + sampleRate + " Hz.");
        }
        // Blocks must be 64 to 8192 samples, and the short size must not exceed the long size.
        if (exponent0 < 6 || exponent0 > 13 || exponent1 < 6 || exponent1 > 13
                || exponent0 > exponent1) {
            throw new IOException("This Vorbis stream has odd block sizes.");
        }
        shortBlock = 1 << exponent0;
        longBlock = 1 << exponent1;

        // Setup header.
        VorbisBits in = new VorbisBits(setup);
        if (in.read(8) != 5 || !isVorbis(in)) {
            throw new IOException("This Vorbis stream has no setup header.");
        }

        // Counts are stored minus one, so there is always at least one book.
        books = new Codebook[in.read(8) + 1];
        for (int i = 0; i < books.length; i++) {
            books[i] = new Codebook(in);
        }
        // Time data is not used but it must be consumed.
        int times = in.read(6) + 1;
        for (int i = 0; i < times; i++) {
            // Each placeholder time entry must be zero.
            if (in.read(16) != 0) {
                throw new IOException("This Vorbis stream has a time transform"
                        + " that is not supported.");
            }
        }
        floors = new Floor1[in.read(6) + 1];
        for (int i = 0; i < floors.length; i++) {
            if (in.read(16) != 1) {
                throw new IOException("This Vorbis stream uses floor type 0,"
                        + " which is not supported.");
            }
            floors[i] = new Floor1(in, books);
            // Floor decoding uses the shared 80-entry buffers, so larger floors cannot be decoded.
            if (floors[i].points() > y.length) {
                throw new IOException("This Vorbis stream has a floor with too"
                        + " many points.");
            }
        }
        residues = new Residue[in.read(6) + 1];
        for (int i = 0; i < residues.length; i++) {
            int type = in.read(16);
            if (type > 2) {
                throw new IOException("This Vorbis stream has a residue of an"
                        + " unknown type.");
            }
            residues[i] = new Residue(type, in, books);
        }
        mappings = new Mapping[in.read(6) + 1];
        for (int i = 0; i < mappings.length; i++) {
            if (in.read(16) != 0) {
                throw new IOException("This Vorbis stream has a mapping of an"
                        + " unknown type.");
            }
            int submaps = in.flag() ? (in.read(4) + 1) : 1;
            int[] magnitude = new int[0];
            int[] angle = new int[0];
            if (in.flag()) {
                int steps = in.read(8) + 1;
                magnitude = new int[steps];
                angle = new int[steps];
                // Each channel index takes ilog(channels - 1) bits. Six channels use 3 bits. Mono
                // uses 0 bits, so both indices read as 0 and any coupling is rejected as equal.
                int ilog = VorbisBits.ilog(channels - 1);
                for (int s = 0; s < steps; s++) {
                    magnitude[s] = in.read(ilog);
                    angle[s] = in.read(ilog);
                    if (magnitude[s] == angle[s] || magnitude[s] >= channels
                            || angle[s] >= channels) {
                        throw new IOException("This Vorbis stream has a damaged"
                                + " channel coupling.");
                    }
                }
            }
            // The two reserved bits must be zero.
            if (in.read(2) != 0) {
                throw new IOException("This Vorbis stream has a damaged"
                        + " mapping.");
            }
            int[] mux = new int[channels];
            // With one submap, mux stays all zeros and every channel uses submap 0.
            if (submaps > 1) {
                for (int c = 0; c < channels; c++) {
                    mux[c] = in.read(4);
                    if (mux[c] >= submaps) {
                        throw new IOException("This Vorbis stream has a damaged"
                                + " mapping.");
                    }
                }
            }
            int[] floor = new int[submaps];
            int[] residue = new int[submaps];
            for (int s = 0; s < submaps; s++) {
                in.read(8); // skipped time configuration
                floor[s] = in.read(8);
                residue[s] = in.read(8);
                if (floor[s] >= floors.length
                        || residue[s] >= residues.length) {
                    throw new IOException("This Vorbis stream has a damaged"
                            + " mapping.");
                }
            }
            mappings[i] = new Mapping(submaps, magnitude, angle, mux, floor,
                    residue);
        }
        modes = new Mode[in.read(6) + 1];
        for (int i = 0; i < modes.length; i++) {
            boolean longBlock = in.flag();
            // The window type and transform type must both be zero.
            if (in.read(16) != 0 || in.read(16) != 0) {
                throw new IOException("This Vorbis stream has a mode that is"
                        + " not supported.");
            }
            int mapping = in.read(8);
            if (mapping >= mappings.length) {
                throw new IOException("This Vorbis stream has a damaged"
                        + " mode.");
            }
            modes[i] = new Mode(longBlock, mapping);
        }
        if (!in.flag() || in.eop()) {
            throw new IOException("This Vorbis stream has a damaged setup"
                    + " header.");
        }

        // Working memory.
        mdctShort = new Mdct(shortBlock);
        mdctLong = new Mdct(longBlock);
        slopeShort = slope(shortBlock / 2);
        slopeLong = slope(longBlock / 2);
        window = new float[longBlock];
        // Buffers are sized for the long block so that both block sizes fit.
        spectrum = new float[channels][longBlock / 2];
        residue = new float[channels][longBlock / 2];
        previous = new float[channels][longBlock];
        current = new float[channels][longBlock];
        floorUsed = new boolean[channels];
        skip = new boolean[channels];
    }

    /// Checks for the Vorbis string.
    ///
    ///  @param in bit stream
    ///  @return `true` if Vorbis
    private static boolean isVorbis(VorbisBits in) {
        byte[] name = "vorbis".getBytes(StandardCharsets.US_ASCII);
        for (byte b : name) {
            if (in.read(8) != b) {
                return false;
            }
        }
        return true;
    }

    /// Computes the window slope for a given block size.
    ///
    ///  @param length block size in samples
    ///  @return slope
    private static float[] slope(int length) {
        float[] w = new float[length];
        for (int i = 0; i < length; i++) {
            // The slope rises from near 0 to near 1. Mirrored entries satisfy w[i]^2 + w[length -
            // 1 - i]^2 = 1, so overlapping slopes of adjacent blocks add up in power.
            double s = Math.sin(Math.PI / 2 * (i + 0.5) / length);
            w[i] = (float) Math.sin(Math.PI / 2 * s * s);
        }
        return w;
    }

    /// Number of output channels; four-channel streams are returned as five
    /// channels with a silent first channel.
    ///
    ///  @return number of channels
    public int channels() {
        return channels == 4 ? 5 : channels;
    }

    /// Returns the sampling rate.
    ///
    ///  @return rate in Hz
    public int sampleRate() {
        return sampleRate;
    }

    /// Reads the title and artist tags from a Vorbis comment header.
    ///
    /// Errors are ignored silently; a field that is not found is left empty.
    ///
    ///  @param comment vorbis comment header
    ///  @return array of two strings: title then artist
    public static String[] tags(byte[] comment) {
        String title = "";
        String artist = "";
        try {
            VorbisBits in = new VorbisBits(comment);
            if (in.read(8) != 3 || !isVorbis(in)) {
                return new String[] { title, artist };
            }
            // The vendor string is skipped. Its length is in bytes, hence the factor 8.
            in.skip(in.read(32) * 8);
            int count = in.read(32);
            // At most 4096 entries are read, and reading stops at end-of-packet.
            for (int i = 0; i < count && i < 4096 && !in.eop(); i++) {
                int length = in.read(32);
                // A negative length is a 32-bit value with the top bit set. The remaining bits are
                // checked before any array is allocated.
                if (length < 0 || length > 65_536
                        || in.remainingBits() < length * 8L) {
                    break;
                }
                byte[] text = new byte[length];
                for (int j = 0; j < length; j++) {
                    text[j] = (byte) in.read(8);
                }
                String s = new String(text, StandardCharsets.UTF_8);
                int eq = s.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                // Keys compare case-insensitively, and the first TITLE and ARTIST win.
                String key = s.substring(0, eq).toUpperCase(Locale.ROOT);
                String value = s.substring(eq + 1).strip();
                if (key.equals("TITLE") && title.isEmpty()) {
                    title = value;
                } else if (key.equals("ARTIST") && artist.isEmpty()) {
                    artist = value;
                }
            }
        } catch (RuntimeException ignored) {
            // Bad metadata must never affect the audio decoding.
        }
        return new String[] { title, artist };
    }

    // # ADAPTING TO PACKET FLOW

    /// Forgets the previous block, so that the next packet produces no output.
    public void reset() {
        // The next decode only primes the overlap buffer and returns null.
        previousSize = 0;
    }

    // # FULL PACKET PROCESS

    /// Converts a packet into audio.
    ///
    ///  @param packet vorbis packet
    ///  @return PCM vector for each channel in output order, or `null` if the
    ///        packet is not audio, is damaged or produces no output
    public float[][] decode(byte[] packet) {

        // Packet header.
        VorbisBits in = new VorbisBits(packet);
        // Audio packets start with a 0 bit. Header packets start with 1.
        if (in.read(1) != 0) {
            return null; // packet not audio, probably header
        }
        // With one mode, zero bits are read and the mode is always 0.
        int modeNumber = in.read(VorbisBits.ilog(modes.length - 1));
        if (in.eop() || modeNumber >= modes.length) {
            return null; // damaged packet
        }
        Mode mode = modes[modeNumber];
        Mapping mapping = mappings[mode.mapping];
        int n = mode.longBlock ? longBlock : shortBlock;
        int half = n / 2;
        // These flags matter only for long blocks. Short blocks always use the full short slope.
        boolean previousLong = true;
        boolean nextLong = true;
        if (mode.longBlock) {
            previousLong = in.flag();
            nextLong = in.flag();
        }

        // Floors for each channel; channels without a floor are skipped.
        for (int c = 0; c < channels; c++) {
            // The channel's submap selects the floor.
            Floor1 floor = floors[mapping.floor[mapping.mux[c]]];
            floorUsed[c] = floor.read(in, y);
            if (floorUsed[c]) {
                floor.curve(y, spectrum[c], half, finalY, step2);
            }
            skip[c] = !floorUsed[c];
            // Residue decoding adds into this vector, so it must start at zero.
            Arrays.fill(residue[c], 0, half, 0.0f);
        }

        // Coupled channels are both decoded if either of them has a floor.
        for (int s = 0; s < mapping.couplingMagnitude.length; s++) {
            int m = mapping.couplingMagnitude[s];
            int a = mapping.couplingAngle[s];
            if (skip[m] && skip[a]) {
                continue;
            }
            skip[a] = skip[m] = false;
        }

        // Residues, decoded for all channels of a submap at once.
        for (int s = 0; s < mapping.submaps; s++) {
            int count = 0;
            for (int c = 0; c < channels; c++) {
                if (mapping.mux[c] == s) {
                    count++;
                }
            }
            if (count == 0) {
                continue;
            }
            int[] members = new int[count];
            boolean[] memberSkip = new boolean[count];
            for (int k = 0, c = 0; c < channels; c++) {
                if (mapping.mux[c] == s) {
                    members[k] = c;
                    memberSkip[k++] = skip[c];
                }
            }
            Residue r = residues[mapping.residue[s]];
            if (r.type == 2) {
                // Type 2 combines channels into a single vector.
                float[] joined = new float[count * half];
                // The joined vector is skipped only when every member is skipped.
                boolean all = true;
                for (boolean b : memberSkip) {
                    all &= b;
                }
                r.decode(in, new float[][] { joined }, new boolean[] { all },
                        count * half);
                for (int k = 0; k < count; k++) {
                    for (int i = 0; i < half; i++) {
                        residue[members[k]][i] = joined[i * count + k];
                    }
                }
            } else {
                float[][] vectors = new float[count][];
                for (int k = 0; k < count; k++) {
                    // These alias the residue arrays, so decoding writes straight into them.
                    vectors[k] = residue[members[k]];
                }
                r.decode(in, vectors, memberSkip, half);
            }
        }

        // Undo the channel coupling, from the last step to the first.
        for (int s = mapping.couplingMagnitude.length - 1; s >= 0; s--) {
            float[] mag = residue[mapping.couplingMagnitude[s]];
            float[] ang = residue[mapping.couplingAngle[s]];
            for (int i = 0; i < half; i++) {
                float m = mag[i];
                float a = ang[i];
                float newM;
                float newA;
                // m = 3, a = 1 gives 3 and 2. m = 3, a = -1 gives magnitude 2 and angle 3.
                if (m > 0) {
                    if (a > 0) {
                        newM = m;
                        newA = m - a;
                    } else {
                        newA = m;
                        newM = m + a;
                    }
                } else {
                    if (a > 0) {
                        newM = m;
                        newA = m + a;
                    } else {
                        newA = m;
                        newM = m - a;
                    }
                }
                mag[i] = newM;
                ang[i] = newA;
            }
        }

        // Floor times residue, inverse MDCT and windowing; channels without a
        // floor are transformed as silence.
        buildWindow(n, mode.longBlock, previousLong, nextLong);
        Mdct mdct = mode.longBlock ? mdctLong : mdctShort;
        for (int c = 0; c < channels; c++) {
            if (floorUsed[c]) {
                float[] f = spectrum[c];
                float[] r = residue[c];
                for (int i = 0; i < half; i++) {
                    f[i] *= r[i];
                }
            } else {
                // A channel without a floor still goes through the transform as silence, so the
                // previous block's tail overlaps with zeros.
                Arrays.fill(spectrum[c], 0, half, 0.0f);
            }
            mdct.inverse(spectrum[c], current[c]);
            for (int i = 0; i < n; i++) {
                current[c][i] *= window[i];
            }
        }

        // Overlap from previous block to this one, and the output.
        float[][] out = null;
        if (previousSize > 0) {
            // For a 2048 block after a 256 block, length = 64 + 512 = 576. Previous samples
            // 128..255 overlap current samples 448..575, and current 576..1023 follow alone. Equal
            // sizes of 2048 overlap previous 1024..2047 with current 0..1023.
            int length = previousSize / 4 + n / 4;
            out = new float[channels][length];
            int fromPrevious = previousSize / 2;
            int fromCurrent = n / 2 - length;
            for (int c = 0; c < channels; c++) {
                float[] p = previous[c];
                float[] q = current[c];
                float[] o = out[c];
                for (int i = 0; i < length; i++) {
                    float v = 0.0f;
                    if (fromPrevious + i < previousSize) {
                        v += p[fromPrevious + i];
                    }
                    if (fromCurrent + i >= 0) {
                        v += q[fromCurrent + i];
                    }
                    o[i] = v;
                }
            }
        }
        // The full windowed block is kept for the next overlap, and the old buffer is reused as
        // the next current block.
        float[][] swap = previous;
        previous = current;
        current = swap;
        // This is set even when no output was made, so the first packet after a reset only primes
        // the overlap.
        previousSize = n;

        return out == null ? null : order(out);
    }

    /// Computes the transform window of the current block.
    ///
    ///  @param n block size
    ///  @param isLong `true` for a long block
    ///  @param previousLong size of the previous block, `true` for long
    ///  @param nextLong size of the next block, `true` for long
    private void buildWindow(int n, boolean isLong, boolean previousLong,
            boolean nextLong) {
        int half = n / 2;
        int quarter = n / 4;
        float[] slopeFull = isLong ? slopeLong : slopeShort;
        int leftStart = 0;
        int leftEnd = half;
        float[] left = slopeFull;
        if (isLong && !previousLong) {
            // After a short block, a long window uses the short slope centred at n/4 and is zero
            // before it. For 2048 after 256, the slope spans 448..575.
            leftStart = quarter - shortBlock / 4;
            leftEnd = quarter + shortBlock / 4;
            left = slopeShort;
        }
        int rightStart = half;
        int rightEnd = n;
        float[] right = slopeFull;
        if (isLong && !nextLong) {
            rightStart = n - quarter - shortBlock / 4;
            rightEnd = n - quarter + shortBlock / 4;
            right = slopeShort;
        }
        for (int i = 0; i < half; i++) {
            window[i] = i < leftStart ? 0.0f
                    : i < leftEnd ? left[i - leftStart] : 1.0f;
        }
        for (int i = half; i < n; i++) {
            window[i] = i < rightStart ? 1.0f
                    : i < rightEnd ? right[right.length - 1
                            - (i - rightStart)] : 0.0f;
        }
    }

    /// Rearranges the Vorbis channels into the output order.
    ///
    ///  @param vorbis vector per channel in Vorbis order
    ///  @return vector per channel in output order
    private float[][] order(float[][] vorbis) {
        return switch (channels) {
            // Swap the first two channels.
            case 3, 5, 6, 7, 8 -> {
                float[] centre = vorbis[1];
                vorbis[1] = vorbis[0];
                vorbis[0] = centre;
                yield vorbis;
            }

            // Prepend a silent first channel.
            case 4 -> new float[][] {
                new float[vorbis[0].length], vorbis[0], vorbis[1], vorbis[2],
                vorbis[3]
            };

            // Mono and stereo keep the Vorbis order.
            default -> vorbis;
        };
    }
}
