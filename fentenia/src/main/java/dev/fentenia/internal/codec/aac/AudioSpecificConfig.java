package dev.fentenia.internal.codec.aac;

import dev.fentenia.internal.codec.BitReader;

import java.io.IOException;

/**
 * The AAC Audio Specific Config: the object type, sampling rate and channel
 * layout of the AAC audio in a stream.
 */
public record AudioSpecificConfig(int objectType, int sampleRateIndex, int sampleRate,
                                  int channelConfiguration, int channels,
                                  boolean sbr, boolean ps) {

    /**
     * Indices 0 to 12. Index 15 carries an explicit rate; 13 and 14 are rejected.
     */
    public static final int[] SAMPLE_RATES = {
            96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};

    /**
     * Configuration 7 gives 8 channels. Configuration 0 is resolved through a program config;
     * configurations 8 and up map to 0 and are rejected.
     */
    private static final int[] CHANNELS = {0, 1, 2, 3, 4, 5, 6, 8};

    /**
     * @throws IOException if the description is damaged or describes an audio
     *                     object type we do not understand
     */
    public static AudioSpecificConfig parse(byte[] bytes) throws IOException {
        BitReader r = new BitReader(bytes);
        int objectType = objectType(r);
        int[] rate = rate(r);
        int channelConfiguration = r.read(4);

        boolean sbr = false, ps = false;
        int outputRateIndex = rate[0], outputRate = rate[1];   // the rate after SBR, if any
        // Types 5 and 29 wrap an underlying object type, which follows the extension rate.
        if (objectType == 5 || objectType == 29) {     // SBR (and SBR+PS) extension
            sbr = true;
            ps = objectType == 29;
            int[] ext = rate(r);
            outputRateIndex = ext[0];
            outputRate = ext[1];
            objectType = objectType(r);
        }

        int channels = channelConfiguration < CHANNELS.length ? CHANNELS[channelConfiguration] : 0;
        if (objectType == 1 || objectType == 2 || objectType == 3 || objectType == 4
                || objectType == 6 || objectType == 7) {
            // GASpecificConfig: frame length, core coder, extension.
            boolean frame960 = r.readBit();
            if (frame960) {
                throw new IOException("AAC frames of 960 samples are not supported.");
            }
            if (r.readBit()) r.skip(14);           // core-coder delay
            boolean extension = r.readBit();
            if (channelConfiguration == 0) {
                channels = programConfigChannels(r);   // 0 = layout given by a PCE
            }
            if (extension && (objectType == 6 || objectType == 20)) r.skip(3);
        }

        // Implicitly signalled SBR: the sync value 0x2B7 may follow the main config and needs at
        // least 16 bits.
        if (!sbr && r.bitsLeft() >= 16 && r.peek(11) == 0x2B7) {   // explicit SBR signalling
            r.skip(11);
            int extensionType = objectType(r);
            if (extensionType == 5) {
                sbr = r.readBit();
                if (sbr) {
                    int[] ext = rate(r);
                    outputRateIndex = ext[0];
                    outputRate = ext[1];
                    // A second sync value, 0x548, introduces the parametric stereo flag.
                    if (r.bitsLeft() >= 12 && r.peek(11) == 0x548) {
                        r.skip(11);
                        ps = r.readBit();
                    }
                }
            }
        }
        if (channels == 0) {
            throw new IOException("The channel layout of this AAC stream is not supported.");
        }
        return new AudioSpecificConfig(objectType, outputRateIndex, outputRate,
                channelConfiguration, channels, sbr, ps);
    }

    /** 5 bits, or 32 + 6 more bits when the first five are all set. */
    private static int objectType(BitReader r) throws IOException {
        // For example, 31 followed by 000010 gives type 34.
        int type = r.read(5);
        if (type == 31) type = 32 + r.read(6);
        return type;
    }

    /** The sampling rate as an index, or an extended 24-bit rate when it is 15. */
    private static int[] rate(BitReader r) throws IOException {
        int index = r.read(4);
        // The index 15 is kept, so the decoder rejects such streams.
        if (index == 15) return new int[]{index, r.read(24)};
        if (index >= SAMPLE_RATES.length) throw new IOException("Unknown AAC sampling rate index " + index + ".");
        return new int[]{index, SAMPLE_RATES[index]};
    }

    /**
     * Count the channels a program config element describes (only reached when
     * the channel configuration is 0, i.e. a free-formed multichannel stream).
     */
    private static int programConfigChannels(BitReader r) throws IOException {
        r.skip(10);                              // tag, object type, sampling rate
        int front = r.read(4), side = r.read(4), back = r.read(4);
        int lfe = r.read(2);
        r.read(3);                               // associated data elements
        r.read(4);                               // coupling channels
        if (r.readBit()) r.skip(4);              // mono mixdown
        if (r.readBit()) r.skip(4);              // stereo mixdown
        if (r.readBit()) r.skip(3);              // matrix mixdown
        int channels = 0;
        // Each element is a pair flag and a 4-bit tag; a pair counts two channels.
        for (int i = 0; i < front + side + back; i++) {
            boolean pair = r.readBit();          // is_cpe
            r.skip(4);                           // tag
            channels += pair ? 2 : 1;
        }
        return channels + lfe;
    }
}
