/*
 * Decodes one AAC-LC frame at a time into 1024 float samples per output channel. decode walks the
 * frame's syntax elements and, for each audio channel, reads its side information, scale factors
 * and quantised spectrum into a Channel. It then requantises it, fills noise bands, applies
 * mid/side and intensity stereo for channel pairs, and runs temporal noise shaping before that
 * channel's FilterBank turns the spectrum into samples. Filter banks, the set of tools seen and
 * the noise generator's state are fields, so they carry over from one decode call to the next.
 */
package dev.fentenia.internal.codec.aac;

import dev.fentenia.internal.codec.BitReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A decoder for AAC-LC.
 *
 * <p>This decoder reads the syntax elements of a frame, decodes the quantised
 * spectrum, requantises it, fills noise-substituted bands, undoes mid/side and
 * intensity stereo, applies temporal noise shaping and turns each channel's
 * spectrum back into samples through its filter bank. SBR, parametric stereo,
 * prediction, gain control and coupling channels are not supported.
 */
public final class AacDecoder {

    /**
     * Each tool is added to the decoder's used set when a frame first needs it, and the set only
     * grows over the decoder's lifetime.
     */
    public enum Tool {
        SHORT_BLOCKS, MID_SIDE, INTENSITY, NOISE_SUBSTITUTION, TEMPORAL_NOISE_SHAPING, PULSE
    }

    /**
     * Syntax element identifiers, read as the 3-bit field that starts each element of a frame.
     */
    private static final int ID_SCE = 0, ID_CPE = 1, ID_CCE = 2, ID_LFE = 3,
            ID_DSE = 4, ID_PCE = 5, ID_FIL = 6, ID_END = 7;
    /**
     * Band types 13 to 15 do not name a Huffman codebook: they mark noise bands and in-phase (15)
     * or out-of-phase (14) intensity bands, which carry no spectral data.
     */
    private static final int ZERO_BT = 0, NOISE_BT = 13, INTENSITY_BT2 = 14, INTENSITY_BT = 15;
    private static final int TNS_MAX_ORDER = 20;

    /** 2^((i - 100) / 4): the gain for scale factor i. */
    private static final float[] GAIN = new float[256];
    /** x^(4/3): the requantisation curve. */
    private static final float[] POW43 = new float[8192];

    static {
        // Scale factor 100 gives a gain of 1.0, and each step of 4 doubles it: GAIN[104] = 2.0 and
        // GAIN[96] = 0.5.
        for (int i = 0; i < GAIN.length; i++) GAIN[i] = (float) Math.pow(2.0, (i - 100) / 4.0);
        // Magnitudes below 8192 come from this table, and pow43 computes larger ones directly.
        for (int i = 0; i < POW43.length; i++) POW43[i] = (float) Math.pow(i, 4.0 / 3.0);
    }

    /** Codebooks 3, 4 and 7 to 11 are unsigned: their signs follow as separate bits. */
    private static final boolean[] UNSIGNED = {false, false, true, true, false, false, true, true, true, true, true};

    /**
     * The sampling rate index picks the scale factor band tables and temporal noise shaping limits
     * used for every frame.
     */
    private final AudioSpecificConfig config;
    private final int rateIndex;
    /**
     * The list is indexed by a channel's position in the output, so the channel at that position
     * is always handed to the same bank on every call.
     */
    private final List<FilterBank> banks = new ArrayList<>();   // one per output channel
    private final Set<Tool> used = EnumSet.noneOf(Tool.class);
    /**
     * Linear congruential state, shared by all channels and frames, so consecutive noise bands get
     * different values.
     */
    private int randomState = 0x1F2E3D4C;   // for perceptual noise substitution

    /** @throws IOException if the stream is AAC but not a flavour we can play. */
    public AacDecoder(AudioSpecificConfig config) throws IOException {
        // Object type 2 is AAC-LC, and every other type is refused here rather than partway
        // through a frame.
        if (config.objectType() != 2) {
            throw new IOException("Only AAC-LC is supported (this stream is audio object type "
                    + config.objectType() + ").");
        }
        if (config.sbr() || config.ps()) {
            throw new IOException("HE-AAC (spectral band replication) is not supported.");
        }
        // Indices above 12 have no band tables here, and that includes 15, the explicitly coded
        // rate.
        if (config.sampleRateIndex() > 12) {
            throw new IOException("This AAC sampling rate is not supported.");
        }
        this.config = config;
        this.rateIndex = config.sampleRateIndex();
    }

    public int sampleRate() { return config.sampleRate(); }
    public int channels() { return config.channels(); }
    public int frameLength() { return 1024; }
    /**
     * Returns a copy, so callers cannot change the decoder's record.
     */
    public Set<Tool> toolsUsed() { return EnumSet.copyOf(used); }

    /**
     * Decode one AAC frame into samples.
     *
     * @return one sample buffer per output channel
     * @throws IOException if the frame is damaged or uses a tool we cannot do
     */
    public float[][] decode(byte[] packet) throws IOException {
        // A damaged frame can push an index out of range in unchecked array accesses, so runtime
        // exceptions are turned into the documented IOException.
        try {
            return decodePacket(packet);
        } catch (RuntimeException e) {
            throw new IOException("Corrupt AAC data.", e);
        }
    }

    private float[][] decodePacket(byte[] packet) throws IOException {
        BitReader r = new BitReader(packet);
        List<float[]> out = new ArrayList<>();
        // An element identifier takes 3 bits, so fewer bits left means only padding remains.
        // Anything after an END element is ignored.
        while (r.bitsLeft() >= 3) {
            int id = r.read(3);
            if (id == ID_END) break;
            switch (id) {
                case ID_SCE, ID_LFE -> {
                    // Single channel and LFE elements are decoded the same way, and each adds one
                    // output channel in stream order.
                    r.skip(4);   // tag
                    Channel c = new Channel();
                    readChannelStream(r, c, null);
                    dequantise(c);
                    finish(c, out);
                }
                case ID_CPE -> {
                    r.skip(4);
                    boolean common = r.readBit();
                    Info shared = null;
                    int msPresent = 0;
                    Channel left = new Channel(), right = new Channel();
                    if (common) {
                        // With a common window, both channels share one Info, so their band
                        // layouts match and mid/side can be applied band by band.
                        shared = readInfo(r);
                        msPresent = r.read(2);
                        if (msPresent == 3) throw new IOException("Reserved mid/side mask in an AAC packet.");
                        // The 8 by 64 mask covers every group and band. Value 1 reads one bit per
                        // band, value 2 marks every band, and value 0 leaves every band false.
                        boolean[][] mask = new boolean[8][64];
                        for (int g = 0; g < shared.groups; g++) {
                            for (int sfb = 0; sfb < shared.maxSfb; sfb++) {
                                mask[g][sfb] = msPresent == 2 || (msPresent == 1 && r.readBit());
                            }
                        }
                        left.msUsed = mask;
                        right.msUsed = mask;
                    }
                    readChannelStream(r, left, shared);
                    readChannelStream(r, right, shared);
                    dequantise(left);
                    dequantise(right);
                    // Mid/side runs before intensity, so intensity bands copy from the left
                    // channel after it has been turned back into left. Intensity is also checked
                    // for pairs without a common window.
                    if (common && msPresent != 0) midSide(left, right);
                    intensity(left, right, msPresent != 0);
                    finish(left, out);
                    finish(right, out);
                }
                case ID_CCE -> throw new IOException("Coupling channels are not supported.");
                case ID_DSE -> {
                    r.skip(4);
                    boolean align = r.readBit();
                    int count = r.read(8);
                    // A count of 255 is extended by a second byte, so 255 followed by 10 skips 265
                    // bytes of data.
                    if (count == 255) count += r.read(8);
                    // The byte alignment is relative to the packet start, and it must happen
                    // before the payload is skipped.
                    if (align) r.align();
                    r.skip(count * 8);
                }
                case ID_PCE -> programConfig(r);
                case ID_FIL -> {
                    int count = r.read(4);
                    // An escaped count adds the extra byte less one, so 15 followed by 3 skips 17
                    // bytes.
                    if (count == 15) count += r.read(8) - 1;
                    r.skip(count * 8);
                }
                default -> throw new IOException("Unknown AAC element.");
            }
        }
        if (out.isEmpty()) throw new IOException("An AAC packet with no audio element.");
        return out.toArray(new float[0][]);
    }

    /**
     * Skips a program config element inside a frame. Only its channel counts are read, to work out
     * how many bits of element entries follow.
     */
    private void programConfig(BitReader r) throws IOException {
        r.skip(10);
        int front = r.read(4), side = r.read(4), back = r.read(4);
        int lfe = r.read(2), assoc = r.read(3), coupling = r.read(4);
        if (r.readBit()) r.skip(4);
        if (r.readBit()) r.skip(4);
        if (r.readBit()) r.skip(3);
        // Front, side, back and coupling entries take 5 bits each (a flag and a 4-bit tag), and
        // LFE and data entries take 4-bit tags.
        r.skip((front + side + back) * 5 + lfe * 4 + assoc * 4 + coupling * 5);
        r.align();
        // After alignment, a byte count gives the length of the comment field that ends the
        // element.
        r.skip(r.read(8) * 8);
    }

    private Info readInfo(BitReader r) throws IOException {
        if (r.readBit()) throw new IOException("Reserved bit set in an AAC packet.");
        Info info = new Info();
        info.windowSequence = r.read(2);
        info.windowShape = r.read(1);
        // Short blocks carry a 4-bit band limit and seven grouping bits in place of the long
        // block's 6-bit limit and prediction flag.
        if (info.eightShort()) {
            info.maxSfb = r.read(4);
            int grouping = r.read(7);
            info.windows = 8;
            info.groups = 1;
            info.groupLength[0] = 1;
            // A set bit puts window i + 1 into the current group, and a clear bit starts a new
            // group. For grouping 0x60 the group lengths are 3, 1, 1, 1, 1, 1, which always total
            // 8 windows.
            for (int i = 0; i < 7; i++) {
                if ((grouping & (0x40 >> i)) != 0) {
                    info.groupLength[info.groups - 1]++;
                } else {
                    info.groupLength[info.groups++] = 1;
                }
            }
            info.swb = AacTables.shortBands(rateIndex);
            used.add(Tool.SHORT_BLOCKS);
        } else {
            info.maxSfb = r.read(6);
            if (r.readBit()) throw new IOException("AAC prediction (Main and LTP profiles) is not supported.");
            info.windows = 1;
            info.groups = 1;
            info.groupLength[0] = 1;
            info.swb = AacTables.longBands(rateIndex);
        }
        // The band table lists band edges, so it holds one more entry than there are bands.
        info.numSwb = info.swb.length - 1;
        // Later loops index swb[sfb + 1] for every sfb below maxSfb, so this check keeps those
        // reads inside the table.
        if (info.maxSfb > info.numSwb) {
            throw new IOException("An AAC packet has more scale factor bands than the sampling rate allows.");
        }
        return info;
    }

    /**
     * The order of fields follows the bitstream. Sections must come first, because the band types
     * they set decide how the scale factors and the spectrum are read.
     */
    private void readChannelStream(BitReader r, Channel c, Info common) throws IOException {
        c.globalGain = r.read(8);
        c.info = common != null ? common : readInfo(r);
        readSections(r, c);
        readScaleFactors(r, c);
        if (r.readBit()) readPulse(r, c);
        c.tns = r.readBit();
        if (c.tns) readTns(r, c);
        if (r.readBit()) throw new IOException("AAC gain control (the SSR profile) is not supported.");
        readSpectrum(r, c);
    }

    private void readSections(BitReader r, Channel c) throws IOException {
        Info info = c.info;
        // A section length is read in chunks of 3 (short) or 5 (long) bits, and a chunk with every
        // bit set means another chunk follows. For long blocks, 31 then 4 gives 35 bands.
        int bits = info.eightShort() ? 3 : 5;
        int escape = (1 << bits) - 1;
        for (int g = 0; g < info.groups; g++) {
            int k = 0;
            while (k < info.maxSfb) {
                int book = r.read(4);
                if (book == 12) throw new IOException("Reserved codebook in an AAC packet.");
                int length = 0, step;
                do {
                    step = r.read(bits);
                    length += step;
                } while (step == escape);
                if (k + length > info.maxSfb) throw new IOException("An AAC section runs past the last band.");
                // Each group's bands, from 0 to maxSfb, get exactly one codebook. A section that
                // would overrun is refused just above.
                for (int i = 0; i < length; i++) c.bandType[g][k + i] = book;
                k += length;
            }
        }
    }

    private void readScaleFactors(BitReader r, Channel c) throws IOException {
        Info info = c.info;
        // Ordinary scale factors, noise energies and intensity positions are each coded as
        // differences from their own running value, with separate starting points.
        int scale = c.globalGain, noise = c.globalGain - 90, position = 0;
        boolean firstNoise = true;
        for (int g = 0; g < info.groups; g++) {
            for (int sfb = 0; sfb < info.maxSfb; sfb++) {
                int book = c.bandType[g][sfb];
                if (book == ZERO_BT) {
                    c.scale[g][sfb] = 0;
                } else if (book == INTENSITY_BT || book == INTENSITY_BT2) {
                    // The decoded scale factor symbol less 60 is the signed difference. Intensity
                    // positions are not range checked, because they only set a power of 0.5.
                    position += Huffman.SCALE_FACTOR.read(r)[2] - 60;
                    c.scale[g][sfb] = position;
                    used.add(Tool.INTENSITY);
                } else if (book == NOISE_BT) {
                    if (firstNoise) {
                        // The first noise band sends its difference as a raw 9-bit value offset by
                        // 256, not a Huffman code.
                        noise += r.read(9) - 256;
                        firstNoise = false;
                    } else {
                        noise += Huffman.SCALE_FACTOR.read(r)[2] - 60;
                    }
                    c.scale[g][sfb] = noise;
                    used.add(Tool.NOISE_SUBSTITUTION);
                } else {
                    scale += Huffman.SCALE_FACTOR.read(r)[2] - 60;
                    // This bound keeps GAIN[scale] inside its 256 entries in dequantise.
                    if (scale < 0 || scale > 255) throw new IOException("An AAC scale factor is out of range.");
                    c.scale[g][sfb] = scale;
                }
            }
        }
    }

    private void readPulse(BitReader r, Channel c) throws IOException {
        if (c.info.eightShort()) throw new IOException("Pulse data in a short block.");
        int count = r.read(2) + 1;
        c.pulseStartSfb = r.read(6);
        // Index numSwb is still valid, because swb has numSwb + 1 entries.
        if (c.pulseStartSfb > c.info.numSwb) throw new IOException("Pulse data starts past the last band.");
        c.pulseOffset = new int[count];
        c.pulseAmp = new int[count];
        for (int i = 0; i < count; i++) {
            c.pulseOffset[i] = r.read(5);
            c.pulseAmp[i] = r.read(4);
        }
        c.pulse = true;
        used.add(Tool.PULSE);
    }

    private void readTns(BitReader r, Channel c) throws IOException {
        Info info = c.info;
        // Short windows use narrower fields for the filter count, band length and order: 1, 4 and
        // 3 bits against 2, 6 and 5.
        int[] bits = info.eightShort() ? new int[]{1, 4, 3} : new int[]{2, 6, 5};
        for (int w = 0; w < info.windows; w++) {
            c.tnsFilters[w] = r.read(bits[0]);
            if (c.tnsFilters[w] == 0) continue;
            int resolution = r.read(1);
            for (int f = 0; f < c.tnsFilters[w]; f++) {
                c.tnsLength[w][f] = r.read(bits[1]);
                int order = r.read(bits[2]);
                c.tnsOrder[w][f] = order;
                if (order > TNS_MAX_ORDER) throw new IOException("A temporal noise shaping filter is too long.");
                if (order == 0) continue;
                c.tnsDownward[w][f] = r.readBit();
                int compress = r.read(1);
                // Coefficients take 3 or 4 bits depending on resolution, one less when compressed,
                // and the same two flags pick which table row maps them.
                int length = resolution + 3 - compress;
                float[] table = AacTables.TNS_COEF[2 * compress + resolution];
                for (int i = 0; i < order; i++) {
                    // The table value is stored negated, and temporalNoiseShaping uses it with
                    // that sign when it builds its filter.
                    c.tnsCoef[w][f][i] = -table[r.read(length)];
                }
            }
        }
        used.add(Tool.TEMPORAL_NOISE_SHAPING);
    }

    private void readSpectrum(BitReader r, Channel c) throws IOException {
        Info info = c.info;
        int[] q = c.quantised;
        int window = 0;
        for (int g = 0; g < info.groups; g++) {
            for (int sfb = 0; sfb < info.maxSfb; sfb++) {
                int book = c.bandType[g][sfb];
                // Zero bands and bands of type 13 to 15 carry no spectral codewords, so their
                // quantised values stay zero.
                if (book == ZERO_BT || book >= NOISE_BT) continue;
                for (int w = 0; w < info.groupLength[g]; w++) {
                    // Short windows each own 128 coefficients of the 1024, laid out one after
                    // another, while a long block has one window starting at 0.
                    int base = (window + w) * 128;
                    int dimension = book <= 4 ? 4 : 2;
                    for (int k = base + info.swb[sfb]; k < base + info.swb[sfb + 1]; k += dimension) {
                        readVector(r, book, q, k);
                    }
                }
            }
            window += info.groupLength[g];
        }
        if (c.pulse) {
            // Pulse offsets add up from the start of the given band, and each pulse moves one
            // coefficient's magnitude away from zero by its amplitude.
            int k = info.swb[c.pulseStartSfb];
            for (int i = 0; i < c.pulseOffset.length; i++) {
                k += c.pulseOffset[i];
                if (k >= 1024) throw new IOException("A pulse lies outside the spectrum.");
                q[k] += q[k] > 0 ? c.pulseAmp[i] : -c.pulseAmp[i];
            }
        }
    }

    private static void readVector(BitReader r, int book, int[] q, int at) throws IOException {
        int[] row = Huffman.SPECTRAL[book - 1].read(r);
        int dimension = book <= 4 ? 4 : 2;
        // Books 1 to 4 decode four values per codeword and the rest two, so the last two slots are
        // unused for two-value books.
        int[] v = new int[]{row[2], row[3], dimension == 4 ? row[4] : 0, dimension == 4 ? row[5] : 0};
        if (UNSIGNED[book - 1]) {
            for (int i = 0; i < dimension; i++) {
                if (v[i] != 0 && r.readBit()) v[i] = -v[i];
            }
        }
        if (book == 11) {
            for (int i = 0; i < 2; i++) {
                // In book 11 a magnitude of 16 is an escape. Each leading 1 bit adds one to a
                // 4-bit length, and the magnitude is 2^length plus that many further bits. For
                // example, 1, 1, 0 and then 000101 gives 64 | 5 = 69.
                if (Math.abs(v[i]) == 16) {
                    int bits = 4;
                    while (r.readBit()) {
                        bits++;
                        if (bits > 24) throw new IOException("An AAC escape sequence is too long.");
                    }
                    int magnitude = (1 << bits) | r.read(bits);
                    v[i] = v[i] < 0 ? -magnitude : magnitude;
                }
            }
        }
        // This check stops a band table that does not end on a vector boundary from writing past
        // the 1024 coefficients.
        if (at + dimension > q.length) throw new IOException("A spectral vector runs past the end of the spectrum.");
        for (int i = 0; i < dimension; i++) q[at + i] = v[i];
    }

    /** magnitude^(4/3), from the table where it reaches. */
    private static float pow43(int magnitude) {
        return magnitude < POW43.length ? POW43[magnitude]
                : (float) Math.pow(magnitude, 4.0 / 3.0);
    }

    private void dequantise(Channel c) {
        Info info = c.info;
        int window = 0;
        for (int g = 0; g < info.groups; g++) {
            for (int sfb = 0; sfb < info.maxSfb; sfb++) {
                int book = c.bandType[g][sfb];
                // Intensity bands are left at zero here and filled later from the left channel by
                // intensity.
                if (book == ZERO_BT || book == INTENSITY_BT || book == INTENSITY_BT2) continue;
                for (int w = 0; w < info.groupLength[g]; w++) {
                    int from = (window + w) * 128 + info.swb[sfb];
                    int to = (window + w) * 128 + info.swb[sfb + 1];
                    if (book == NOISE_BT) {
                        noise(c.spectrum, from, to, c.scale[g][sfb]);
                        continue;
                    }
                    float gain = GAIN[c.scale[g][sfb]];
                    for (int k = from; k < to; k++) {
                        int v = c.quantised[k];
                        // Each value becomes sign times |v|^(4/3) times the band's gain. For
                        // example, v = -8 with scale 104 gives -16 * 2 = -32.
                        c.spectrum[k] = v == 0 ? 0f
                                : (v > 0 ? pow43(v) * gain : -pow43(-v) * gain);
                    }
                }
            }
            window += info.groupLength[g];
        }
    }

    /** Perceptual noise substitution: a band of noise at the coded energy. */
    private void noise(float[] spectrum, int from, int to, int energy) {
        double sum = 0;
        for (int k = from; k < to; k++) {
            // The multiply and add wrap around in 32-bit arithmetic, and the signed result is used
            // directly as the noise value.
            randomState = randomState * 1664525 + 1013904223;
            spectrum[k] = randomState;
            sum += (double) spectrum[k] * spectrum[k];
        }
        // After scaling, the band's root sum of squares is 2^(energy / 4). An energy of 8 gives a
        // band whose squares add up to 16.
        float scale = (float) (Math.pow(2.0, energy / 4.0) / Math.sqrt(sum));
        for (int k = from; k < to; k++) spectrum[k] *= scale;
    }

    private void midSide(Channel left, Channel right) {
        Info info = left.info;
        int window = 0;
        for (int g = 0; g < info.groups; g++) {
            for (int sfb = 0; sfb < info.maxSfb; sfb++) {
                if (!left.msUsed[g][sfb]) continue;
                // Bands coded as noise or intensity in either channel are left as they are.
                if (left.bandType[g][sfb] >= NOISE_BT || right.bandType[g][sfb] >= NOISE_BT) continue;
                for (int w = 0; w < info.groupLength[g]; w++) {
                    for (int k = (window + w) * 128 + info.swb[sfb]; k < (window + w) * 128 + info.swb[sfb + 1]; k++) {
                        float m = left.spectrum[k], s = right.spectrum[k];
                        // Mid plus side becomes left and mid minus side becomes right, written
                        // over the same arrays.
                        left.spectrum[k] = m + s;
                        right.spectrum[k] = m - s;
                    }
                }
                used.add(Tool.MID_SIDE);
            }
            window += info.groupLength[g];
        }
    }

    private void intensity(Channel left, Channel right, boolean maskPresent) {
        Info info = right.info;
        int window = 0;
        for (int g = 0; g < info.groups; g++) {
            for (int sfb = 0; sfb < info.maxSfb; sfb++) {
                int book = right.bandType[g][sfb];
                if (book != INTENSITY_BT && book != INTENSITY_BT2) continue;
                // Band type 15 keeps the sign, 14 flips it, and a set mid/side bit for the band
                // flips it again.
                double scale = book == INTENSITY_BT ? 1.0 : -1.0;
                if (maskPresent && left.msUsed != null && left.msUsed[g][sfb]) scale = -scale;
                // An intensity position of 4 scales the left channel by 0.5, and a position of -4
                // by 2.
                scale *= Math.pow(0.5, 0.25 * right.scale[g][sfb]);
                for (int w = 0; w < info.groupLength[g]; w++) {
                    for (int k = (window + w) * 128 + info.swb[sfb]; k < (window + w) * 128 + info.swb[sfb + 1]; k++) {
                        right.spectrum[k] = (float) (left.spectrum[k] * scale);
                    }
                }
            }
            window += info.groupLength[g];
        }
    }

    /** Run each window's temporal noise shaping filters over its spectrum. */
    private void temporalNoiseShaping(Channel c) {
        Info info = c.info;
        // Filtering never reaches above the rate's TNS band limit or the coded band count.
        int maxBands = Math.min(info.eightShort() ? AacTables.tnsMaxBandsShort(rateIndex)
                : AacTables.tnsMaxBandsLong(rateIndex), info.maxSfb);
        float[] lpc = new float[TNS_MAX_ORDER], previous = new float[TNS_MAX_ORDER];
        for (int w = 0; w < info.windows; w++) {
            int bottom = info.numSwb;
            // Filters are laid from the top band downward: each covers tnsLength bands just below
            // the previous filter's lower edge, and stops at band 0.
            for (int f = 0; f < c.tnsFilters[w]; f++) {
                int top = bottom;
                bottom = Math.max(0, top - c.tnsLength[w][f]);
                int order = c.tnsOrder[w][f];
                if (order == 0) continue;
                // Builds the direct-form filter from the coefficients by the step-up recursion.
                // previous holds the last stage's coefficients, so each stage reads them while lpc
                // is being overwritten.
                for (int i = 0; i < order; i++) {
                    float k = c.tnsCoef[w][f][i];
                    lpc[i] = k;
                    System.arraycopy(lpc, 0, previous, 0, i);
                    for (int j = 0; j < i; j++) lpc[j] = previous[j] + k * previous[i - 1 - j];
                }
                int start = info.swb[Math.min(bottom, maxBands)];
                int end = info.swb[Math.min(top, maxBands)];
                int size = end - start;
                // A filter whose span falls wholly above the band limit covers nothing and is
                // skipped.
                if (size <= 0) continue;
                int step = 1;
                if (c.tnsDownward[w][f]) {
                    step = -1;
                    start = end - 1;
                }
                start += w * 128;
                // Each coefficient has a weighted sum of the up to order coefficients before it in
                // the filter's direction taken away. Those were already replaced, so the filter
                // feeds back its own output, and at the start of the region fewer earlier terms
                // are used.
                for (int m = 0; m < size; m++, start += step) {
                    float sum = 0;
                    for (int i = 1; i <= Math.min(m, order); i++) {
                        sum += c.spectrum[start - i * step] * lpc[i - 1];
                    }
                    c.spectrum[start] -= sum;
                }
            }
        }
    }

    private void finish(Channel c, List<float[]> out) {
        // Temporal noise shaping must run on the finished spectrum, after requantisation and
        // stereo processing, and before the filter bank.
        if (c.tns) temporalNoiseShaping(c);
        int index = out.size();
        while (banks.size() <= index) banks.add(new FilterBank());
        float[] samples = new float[1024];
        banks.get(index).process(c.spectrum, c.info.windowSequence, c.info.windowShape, samples);
        out.add(samples);
    }

    /** The window layout of a channel: sequence, shape, groups and band edges. */
    private static final class Info {
        int windowSequence, windowShape, maxSfb, groups, windows, numSwb;
        /**
         * Up to 8 groups, one per short window. A long block uses a single group of length 1.
         */
        final int[] groupLength = new int[8];
        int[] swb;

        boolean eightShort() { return windowSequence == FilterBank.EIGHT_SHORT; }
    }

    /** One channel's coded data and spectrum for one frame. */
    private static final class Channel {
        Info info;
        int globalGain;
        /**
         * Per group and band: the codebook or special band type from the section data, and the
         * scale factor, noise energy or intensity position that goes with it.
         */
        final int[][] bandType = new int[8][64];
        final int[][] scale = new int[8][64];
        int[] pulseOffset, pulseAmp;
        int pulseStartSfb;
        boolean pulse, tns;
        final int[] tnsFilters = new int[8];
        /**
         * Up to 4 filters per window, each with its band length, order, direction and up to
         * TNS_MAX_ORDER coefficients.
         */
        final int[][] tnsLength = new int[8][4];
        final int[][] tnsOrder = new int[8][4];
        final boolean[][] tnsDownward = new boolean[8][4];
        final float[][][] tnsCoef = new float[8][4][TNS_MAX_ORDER];
        /**
         * Both arrays are fresh for each channel of each frame, so bands that are never written
         * stay zero.
         */
        final int[] quantised = new int[1024];
        final float[] spectrum = new float[1024];
        /**
         * This is null unless the channel belongs to a pair with a common window. Both channels of
         * the pair then share the same mask array.
         */
        boolean[][] msUsed;
    }
}
