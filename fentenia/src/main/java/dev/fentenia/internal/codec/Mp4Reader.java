/*
 * Demultiplexes a fragmented MP4 stream that is read strictly forward, with position tracking the
 * absolute byte offset of everything consumed. track reads top-level boxes until the moov has been
 * parsed into the first sound track and its trex defaults. next then alternates between handing
 * out queued packets, skipping the rest of the current mdat and reading the next box. Each moof is
 * turned into Pending entries with absolute offsets, and findMdat stops just past the header of
 * the following mdat, so packets are reached by skipping ahead. Offsets behind the current
 * position fail, while a stream cut inside packet data ends the packets quietly.
 */
package dev.fentenia.internal.codec;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Extracts the audio packets of a fragmented MP4 stream.
 *
 * <p>Fragmented MP4 carries no sample table. The description sits in the {@code moov} box and
 * every packet follows in {@code moof}/{@code mdat} pairs. The reader follows the track
 * fragment defaults and data offsets and reports an {@link IOException} for broken boxes.
 */
public final class Mp4Reader {

    /** Upper limit for metadata boxes and packets. */
    private static final int MAX_BOX = 64 * 1024 * 1024;

    /** A demuxed access unit. */
    public record Packet(byte[] data, long timeTicks, long durationTicks) {
    }

    /** The description of the audio track. */
    public record Track(int trackId, int timescale, String format,
                        int channels, int sampleRate, byte[] config, long startOffsetTicks) {
        /**
         * Hands out a copy, so changes by a caller do not reach the array the record holds.
         */
        public byte[] config() {
            return config.clone();
        }
    }

    /** Packets of one fragment, waiting to be handed out. */
    private record Pending(long offset, int size, long time, long duration) {
    }

    /**
     * Every byte taken from in is counted in position, so it equals the absolute file offset that
     * box starts and data offsets are compared against.
     */
    private final InputStream in;
    private long position;
    private Track track;
    /**
     * Sample defaults from the audio track's trex; they stay 0 when no trex matches and apply to
     * each traf that does not override them in tfhd.
     */
    private int defaultSampleDuration;
    private int defaultSampleSize;
    /**
     * Packets described by parsed moof boxes but not yet read, in the order their trun entries
     * list them.
     */
    private final ArrayDeque<Pending> pending = new ArrayDeque<>();
    /**
     * Absolute end of the mdat found after the last moof, or -1 when there is none left to skip; a
     * size-0 mdat stores Long.MAX_VALUE.
     */
    private long mdatEnd = -1;
    /**
     * Set once the stream is exhausted or a skip or read runs past its end; next then only returns
     * null.
     */
    private boolean ended;

    public Mp4Reader(InputStream in) {
        this.in = in;
    }

    /** The description of the audio track, read from the head of the stream. */
    public Track track() throws IOException {
        // Boxes before the moov, such as ftyp, are skipped by readBox; reaching the end first is
        // reported as a missing moov.
        while (track == null)
            if (!readBox())
                throw new IOException("The stream ends before the description of the audio (no moov box).");
        return track;
    }

    /** The next audio packet, or null past the end. Packets come in decode order. */
    public Packet next() throws IOException {
        // Makes sure the moov is parsed, so the track id and trex defaults exist before any moof
        // is turned into packets.
        track();
        for (;;) {
            // Queued packets go first; only when the queue is empty is the rest of the mdat
            // skipped and a new box read, which may refill the queue.
            Pending p = pending.poll();
            if (p != null) {
                try {
                    // An offset behind the current position throws instead, so packets must lie in
                    // increasing order within the stream.
                    skipTo(p.offset());
                    return new Packet(readFully(p.size()), p.time(), p.duration());
                } catch (EOFException e) {
                    // The data of this fragment runs past the end of the stream.
                    pending.clear();
                    ended = true;
                    return null;
                }
            }
            // Skipping to the mdat end drops bytes no packet used, such as other tracks' data, and
            // leaves the stream at the next top-level box header.
            if (mdatEnd >= 0) {
                long end = mdatEnd;
                mdatEnd = -1;
                try {
                    skipTo(end);
                } catch (EOFException e) {
                    ended = true;
                    return null;
                }
            }
            if (ended)
                return null;
            // readBox returns true after any box, even one that queues nothing, so the loop keeps
            // reading until a moof yields packets or the stream ends.
            if (!readBox())
                return null;
        }
    }

    /** Reads one top level box; returns false at the end of the stream. */
    private boolean readBox() throws IOException {
        // Offset of the box's first byte, kept because moof data offsets are measured from it and
        // skipping needs the box end.
        long start = position;
        byte[] header = new byte[8];
        // Reading one byte alone tells a clean end between boxes (false) from a header cut short
        // (EOFException from readInto); position is advanced by hand because this read bypasses
        // readInto.
        int first = in.read();
        if (first < 0) { ended = true; return false; }
        header[0] = (byte) first;
        readInto(header, 1, 7);
        position++;

        // Box sizes are unsigned 32-bit big-endian, ByteBuffer's default order, and include the
        // header.
        long size = ByteBuffer.wrap(header, 0, 4).getInt() & 0xffffffffL;
        String type = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
        long headerSize = 8;
        if (size == 1) {
            byte[] large = readFully(8);
            size = ByteBuffer.wrap(large).getLong();
            headerSize = 16;
        } else if (size == 0) {
            // Chosen so that start + size equals Long.MAX_VALUE without overflowing; skipping then
            // runs into the end of the stream.
            size = Long.MAX_VALUE - start; // runs to the end of the stream
        }
        // Also catches a 64-bit size that reads as negative.
        if (size < headerSize)
            throw new IOException("Broken box '" + type + "'.");
        long payload = size - headerSize;

        switch (type) {
            case "moov" -> {
                byte[] moov = readFully(boxLength(payload));
                try {
                    parseMoov(moov);
                } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                    throw new IOException("Broken box '" + type + "'.", e);
                }
            }
            case "moof" -> {
                byte[] moof = readFully(boxLength(payload));
                try {
                    // The box start is passed because offsets in its fragment count from the first
                    // byte of the moof.
                    parseMoof(moof, start);
                } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
                    throw new IOException("Broken box '" + type + "'.", e);
                }
                // Runs right after the moof so the stream stands inside the mdat payload where the
                // queued packets begin.
                findMdat();
            }
            default -> {
                try {
                    // Every other box, including an mdat not preceded by a moof, is skipped whole;
                    // one cut short ends the stream.
                    skipTo(start + size);
                } catch (EOFException e) {
                    ended = true;
                    return false;
                }
            }
        }
        return true;
    }

    /** Scans the boxes between two fragments for the data they describe. */
    private void findMdat() throws IOException {
        for (;;) {
            long start = position;
            byte[] header = new byte[8];
            try {
                // If the stream ends here, mdatEnd stays -1 and the queued packets later hit the
                // end on their own reads.
                readInto(header, 0, 8);
            } catch (EOFException e) {
                return;
            }
            long size = ByteBuffer.wrap(header, 0, 4).getInt() & 0xffffffffL;
            String type = new String(header, 4, 4, StandardCharsets.ISO_8859_1);
            long headerSize = 8;
            if (size == 1) {
                size = ByteBuffer.wrap(readFully(8)).getLong();
                headerSize = 16;
            }
            // The stream is left just after the mdat header, ahead of the packet offsets, and the
            // mdat end is remembered for next.
            if (type.equals("mdat")) {
                mdatEnd = size == 0 ? Long.MAX_VALUE : (start + size);
                return;
            }
            if (size < headerSize)
                throw new IOException("Broken box '" + type + "'.");
            // Boxes between moof and mdat are skipped; a non-mdat box with size 0 fails the check
            // above, since 0 is below its header size.
            skipTo(start + size);
        }
    }

    /**
     * Caps metadata and packets at 64 MiB, which also keeps the int cast from overflowing.
     */
    private static int boxLength(long payload) throws IOException {
        if (payload > MAX_BOX)
            throw new IOException("A box is too large to be audio metadata.");
        return (int) payload;
    }

    /** Skips forward to an absolute position in the stream. */
    private void skipTo(long target) throws IOException {
        if (target < position)
            throw new IOException("Packets are not stored in order.");
        long remaining = target - position;
        while (remaining > 0) {
            // skip may return 0 without being at the end; one read tells the two apart and still
            // moves a byte.
            long n = in.skip(remaining);
            if (n <= 0) {
                if (in.read() < 0)
                    throw new EOFException();
                n = 1;
            }
            remaining -= n;
            position += n;
        }
    }

    private byte[] readFully(int length) throws IOException {
        byte[] data = new byte[length];
        readInto(data, 0, length);
        return data;
    }

    private void readInto(byte[] target, int offset, int length) throws IOException {
        int done = 0;
        while (done < length) {
            // Loops because read may return fewer bytes than asked; position advances with each
            // chunk.
            int n = in.read(target, offset + done, length - done);
            if (n < 0)
                throw new EOFException("The stream ends inside a box.");
            done += n;
            position += n;
        }
    }

    private void parseMoov(byte[] moov) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(moov);
        int trackId = 0, timescale = 0, channels = 0, sampleRate = 0;
        String format = "";
        byte[] config = new byte[0];
        long startOffset = 0;
        boolean found = false;

        // Each trak's values are gathered in locals and copied out only for the first trak whose
        // handler is soun, so later tracks change nothing.
        for (var trak : children(b, 0, moov.length)) {
            if (!trak.type.equals("trak")) continue;
            String handler = "";
            int tid = 0, scale = 0, ch = 0, rate = 0;
            String fmt = "";
            byte[] cfg = new byte[0];
            long offset = 0;
            for (var box : children(b, trak.payload, trak.end)) {
                switch (box.type) {
                    case "tkhd" -> {
                        // After version and flags come creation and modification times, 4 bytes
                        // each in version 0 and 8 in version 1, so track_ID sits at 12 or 20.
                        int pos = box.payload + (b.get(box.payload) == 1 ? 20 : 12);
                        tid = b.getInt(pos);
                    }
                    case "edts" -> offset = priming(b, box);
                    case "mdia" -> {
                        for (var m : children(b, box.payload, box.end)) switch (m.type) {
                            case "mdhd" -> {
                                // mdhd has the same layout up to here, with the timescale where
                                // tkhd holds track_ID.
                                int pos = m.payload + (b.get(m.payload) == 1 ? 20 : 12);
                                scale = b.getInt(pos);
                            }
                            // handler_type follows version/flags and a 4-byte pre_defined field.
                            case "hdlr" -> handler = new String(moov, m.payload + 8, 4,
                                    StandardCharsets.ISO_8859_1);
                            case "minf" -> {
                                for (var stbl : children(b, m.payload, m.end)) {
                                    if (!stbl.type.equals("stbl")) continue;
                                    for (var stsd : children(b, stbl.payload, stbl.end)) {
                                        if (!stsd.type.equals("stsd")) continue;
                                        // Skips version/flags and the entry count; only the first
                                        // sample entry is read.
                                        int entry = stsd.payload + 8;
                                        fmt = new String(moov, entry + 4, 4,
                                                StandardCharsets.ISO_8859_1);
                                        int entrySize = b.getInt(entry);
                                        if (entrySize < 36 || entrySize > stsd.end - entry)
                                            throw new IOException("Broken sample description.");
                                        // The channel count is a 16-bit field 24 bytes into the
                                        // audio sample entry and the rate a 16.16 fixed-point
                                        // value at 32; the unsigned shift keeps the integer part,
                                        // so 0xAC440000 gives 44100. Child boxes start after the
                                        // 36-byte fixed part.
                                        ch = b.getShort(entry + 24) & 0xffff;
                                        rate = b.getInt(entry + 32) >>> 16;
                                        for (var child : children(b, entry + 36, entry + entrySize)) {
                                            // The esds payload begins with version and flags,
                                            // hence the +4; dOps and dfLa payloads are kept whole
                                            // as the config.
                                            if (child.type.equals("esds"))
                                                cfg = esdsConfig(moov, child.payload + 4, child.end);
                                            else if (child.type.equals("dOps") || child.type.equals("dfLa"))
                                                cfg = Arrays.copyOfRange(moov,
                                                        child.payload, child.end);
                                        }
                                    }
                                }
                            }
                            default -> {
                            }
                        }
                    }
                    default -> {
                    }
                }
            }
            if (handler.equals("soun") && !found) {
                found = true;
                trackId = tid; timescale = scale; format = fmt; channels = ch;
                sampleRate = rate; config = cfg; startOffset = offset;
            }
        }
        if (!found)
            throw new IOException("The stream has no audio track.");

        for (var mvex : children(b, 0, moov.length)) {
            if (!mvex.type.equals("mvex")) continue;
            for (var trex : children(b, mvex.payload, mvex.end)) {
                // trex: after version/flags, track_ID and the default description index. The audio
                // track's defaults hold for every traf of it that does not override them.
                if (!trex.type.equals("trex") || b.getInt(trex.payload + 4) != trackId) continue;
                defaultSampleDuration = b.getInt(trex.payload + 12);
                defaultSampleSize = b.getInt(trex.payload + 16);
            }
        }
        // A later moov read by next replaces the track.
        track = new Track(trackId, timescale, format, channels, sampleRate, config, startOffset);
    }

    /** The encoder delay written by a {@code edts/elst} list, in track timescale ticks. */
    private static long priming(ByteBuffer b, Box edts) {
        // Returns the media_time of the first edit whose media_time is not negative, passing over
        // empty edits of -1. Entries take 12 bytes in version 0 and 20 in version 1, and the loop
        // stops where an entry would pass the box end; media_time values -1 then 2112 give 2112.
        for (var elst : children(b, edts.payload, edts.end)) {
            if (!elst.type.equals("elst")) continue;
            int version = b.get(elst.payload);
            int count = b.getInt(elst.payload + 4);
            int at = elst.payload + 8;
            int entry = version == 1 ? 20 : 12;
            for (int i = 0; i < count && at + entry <= elst.end; i++) {
                long mediaTime = version == 1
                        ? b.getLong(at + 8) : b.getInt(at + 4);
                if (mediaTime >= 0)
                    return mediaTime;
                at += entry;
            }
        }
        return 0;
    }

    /** The AudioSpecificConfig inside the elementary stream descriptor. */
    private static byte[] esdsConfig(byte[] data, int from, int to) {
        int p = from;
        while (p < to) {
            // Each descriptor has a tag byte and a length of up to four bytes of seven bits each,
            // a set high bit meaning another follows; 0x80 0x80 0x80 0x22 gives 34.
            int tag = data[p++] & 0xff;
            int length = 0;
            for (int i = 0; i < 4 && p < to; i++) {
                int c = data[p++] & 0xff;
                length = (length << 7) | (c & 0x7f);
                if ((c & 0x80) == 0) break;
            }
            switch (tag) {
                // ES and decoder descriptors step over only their fixed fields, so the pointer
                // lands on their first nested descriptor and the same loop parses it; other tags
                // are skipped by length.
                case 3 -> { // ES descriptor
                    // ES_ID, then flags choosing optional fields: a 2-byte dependency id, a
                    // length-prefixed URL and a 2-byte OCR id.
                    p += 2;
                    int flags = data[p++] & 0xff;
                    if ((flags & 0x80) != 0) p += 2;       // dependent stream
                    if ((flags & 0x40) != 0) p += 1 + (data[p] & 0xff);
                    if ((flags & 0x20) != 0) p += 2;       // OCR stream
                }
                // objectTypeIndication, streamType, a 3-byte buffer size and two 4-byte bitrates
                // total 13 bytes.
                case 4 -> p += 13;                          // decoder descriptor
                // The decoder specific info holds the AudioSpecificConfig; the copy is clipped at
                // the end of the esds.
                case 5 -> { return Arrays.copyOfRange(data, p, Math.min(to, p + length)); }
                default -> p += length;
            }
        }
        return new byte[0];
    }

    private void parseMoof(byte[] moof, long moofStart) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(moof);
        long base0 = moofStart; // default-base-is-moof
        // Where the previous trun's data ended, so a trun without a data offset continues after
        // it.
        long nextOffset = -1;
        for (var traf : children(b, 0, moof.length)) {
            if (!traf.type.equals("traf")) continue;
            long baseDataOffset = base0;
            boolean haveBase = false;
            int sampleDuration = defaultSampleDuration;
            int sampleSize = defaultSampleSize;
            long decodeTime = 0;
            boolean mine = true;

            var boxes = children(b, traf.payload, traf.end);
            for (var box : boxes) {
                if (box.type.equals("tfhd")) {
                    // Optional fields follow in flag order: 0x1 an 8-byte base data offset, 0x2 a
                    // sample description index, 0x8 a default duration, 0x10 a default size.
                    // Without an explicit base, offsets count from the moof start.
                    int flags = b.getInt(box.payload) & 0xffffff;
                    int at = box.payload + 4;
                    int id = b.getInt(at); at += 4;
                    // Fragments of other tracks are left out, so their samples are never queued.
                    if (track != null && id != track.trackId()) mine = false;
                    if ((flags & 0x1) != 0) { baseDataOffset = b.getLong(at); haveBase = true; at += 8; }
                    if ((flags & 0x2) != 0) at += 4;
                    if ((flags & 0x8) != 0) { sampleDuration = b.getInt(at); at += 4; }
                    if ((flags & 0x10) != 0) { sampleSize = b.getInt(at); at += 4; }
                    if ((flags & 0x20000) != 0) baseDataOffset = base0;
                    else if (!haveBase) baseDataOffset = base0;
                }
            }
            if (!mine) continue;

            // A second pass, so the tfhd values hold whatever the box order; a tfdt only affects
            // trun boxes after it, and times otherwise start at 0.
            for (var box : boxes) {
                if (box.type.equals("tfdt")) {
                    // Version 1 stores a 64-bit decode time, version 0 an unsigned 32-bit one.
                    decodeTime = b.get(box.payload) == 1
                            ? b.getLong(box.payload + 4)
                            : b.getInt(box.payload + 4) & 0xffffffffL;
                    continue;
                }
                if (!box.type.equals("trun")) continue;
                int flags = b.getInt(box.payload) & 0xffffff;
                int count = b.getInt(box.payload + 4);
                int at = box.payload + 8;
                long offset;
                if ((flags & 0x1) != 0) { offset = baseDataOffset + b.getInt(at); at += 4; }
                else offset = nextOffset >= 0 ? nextOffset : baseDataOffset + moof.length + 8 + 8;
                if ((flags & 0x4) != 0) at += 4; // first sample flags
                // Flags 0x100, 0x200, 0x400 and 0x800 each add a 4-byte field per sample, so flags
                // 0x301 give 8 bytes.
                int entryBytes = 4 * Integer.bitCount(flags & 0xf00);
                // A count larger than the entries the box can hold is rejected before this trun
                // queues anything.
                if (count < 0 || (entryBytes > 0 && count > (box.end - at) / entryBytes))
                    throw new IOException("Broken box 'trun'.");
                for (int i = 0; i < count; i++) {
                    long duration = sampleDuration;
                    long size = sampleSize;
                    if ((flags & 0x100) != 0) { duration = b.getInt(at) & 0xffffffffL; at += 4; }
                    if ((flags & 0x200) != 0) { size = b.getInt(at) & 0xffffffffL; at += 4; }
                    if ((flags & 0x400) != 0) at += 4;
                    if ((flags & 0x800) != 0) at += 4;
                    // Keeps the size within the int cast and the 64 MiB that readFully may
                    // allocate.
                    if (size < 0 || size > MAX_BOX)
                        throw new IOException("A packet is too large.");
                    // Offsets and times advance sample by sample: sizes 300 and 280 from 1608 at
                    // time 0 with duration 1024 queue (1608, 300, 0) and (1908, 280, 1024).
                    pending.add(new Pending(offset, (int) size, decodeTime, duration));
                    offset += size;
                    decodeTime += duration;
                }
                nextOffset = offset;
            }
        }
    }

    private record Box(String type, int payload, int end) {
    }

    /**
     * Lists the boxes lying wholly in [from, to), with payload and end as absolute buffer indexes
     * and end exclusive. Size 1 reads a 64-bit size and size 0 runs to the end of the range; the
     * first box smaller than its header or running past the range stops the scan without an error.
     */
    private static List<Box> children(ByteBuffer b, int from, int to) {
        var out = new ArrayList<Box>();
        int p = from;
        while (p + 8 <= to) {
            long size = b.getInt(p) & 0xffffffffL;
            String type = new String(b.array(), p + 4, 4, StandardCharsets.ISO_8859_1);
            int header = 8;
            if (size == 1) { size = b.getLong(p + 8); header = 16; }
            else if (size == 0) size = to - p;
            if (size < header || p + size > to) break;
            out.add(new Box(type, p + header, (int) (p + size)));
            p += size;
        }
        return out;
    }

    /**
     * Reads a whole fragmented stream to its end.
     */
    public static List<Packet> readAll(InputStream in) throws IOException {
        // Collects every packet until next returns null; the stream is not closed here.
        var reader = new Mp4Reader(in);
        var out = new ArrayList<Packet>();
        Packet p;
        while ((p = reader.next()) != null)
            out.add(p);
        return out;
    }
}
