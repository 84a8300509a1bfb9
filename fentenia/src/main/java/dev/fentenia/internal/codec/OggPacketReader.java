package dev.fentenia.internal.codec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Assembles Ogg packets (and the pages they came from) out of an Ogg-encapsulated stream,
 * following the serial of the first page seen.
 */
final class OggPacketReader {

    /** How far to scan for a capture pattern before giving up on the stream as damaged. */
    private static final int MAX_RESYNC = 1 << 16;

    /** The bitstream serial every page is read for, latched from the first one seen. */
    private int serial;
    /**
     * Latched by whichever of next or skipPage reads the first page.
     */
    private boolean haveSerial;
    /** True once the final page has been read; no further pages follow it. */
    private boolean ended;

    /** A page {@link #skipPage} just crossed: where it began, its granule, and whether final. */
    record Page(long offset, long granule, boolean last) {}

    private final SourceInput in;

    OggPacketReader(SourceInput in) {
        this.in = in;
    }

    long position() {
        return in.position();
    }

    /**
     * Clears packet assembly so no half-built packet carries across the jump. The latched serial
     * is kept, and ended is cleared so the pages there can be read.
     */
    void reposition(long offset) {
        in.seek(offset);
        bodyAt = 0;
        segment = segments = 0;
        partial.reset();
        dropping = false;
        ended = false;
    }

    /** One packet, with the granule position of the page that completed it, if it did. */
    record Packet(byte[] data, long granule, boolean last) {}

    /** The lacing values of the page being split into packets, its body bytes, and progress. */
    private final int[] lacing = new int[255];
    private byte[] body = new byte[0];
    private int segments, segment;
    private int bodyAt;
    private long pageGranule;
    private boolean pageLast;
    private final ByteArrayOutputStream partial = new ByteArrayOutputStream();
    /** True while discarding the continuation of a packet whose head was lost. */
    private boolean dropping;

    /**
     * The next packet, or {@code null} at the end of the stream. A damaged page costs itself
     * and any packet it would have completed, never everything after it.
     */
    Packet next() throws IOException {
        // The current page's segments are finished first; a new page is read only while the stream
        // has not ended.
        while (segment < segments || !ended && readPage()) {
            while (segment < segments) {
                int length = lacing[segment++];
                partial.write(body, bodyAt, length);
                bodyAt += length;
                // A lacing value under 255, including 0, ends a packet: a 510-byte packet is laced
                // 255, 255, 0.
                if (length == 255) continue; // continues into the next segment
                byte[] data = partial.toByteArray();
                partial.reset();
                if (dropping) { // end of a packet whose head was lost
                    dropping = false;
                    continue;
                }
                // Only the last packet completed on the page carries its granule; the others get
                // -1. Lacing values of 255 up to the page's end belong to a packet that continues.
                boolean pageEnd = true;
                for (int i = segment; pageEnd && i < segments; i++) pageEnd = lacing[i] == 255;
                return new Packet(data, pageEnd ? pageGranule : -1, pageEnd && pageLast);
            }
        }
        return null;
    }

    /** Reads the next page of this stream and prepares its lacing segments. */
    private boolean readPage() throws IOException {
        Header h;
        for (;;) {
            h = header();
            if (h == null) return false;
            if (!haveSerial) {
                serial = h.serial;
                haveSerial = true;
                break;
            }
            if (h.serial == serial) break;
            in.skip(h.bodySize); // a chained stream of another serial
        }
        // The body buffer only grows; a page body is at most 255 * 255 = 65025 bytes.
        if (body.length < h.bodySize) body = new byte[h.bodySize];
        // Trailing pages are often truncated; read what is there and clamp the lacing sizes to it.
        int available = (int) Math.min(h.bodySize, in.remaining());
        in.readFully(body, 0, available);
        for (int i = 0; i < h.segments; i++) lacing[i] = h.lacing[i];
        // Example: lacing 255, 255, 100 with 300 bytes present becomes 255, 45, 0.
        if (available < h.bodySize) {
            int left = available;
            for (int i = 0; i < h.segments; i++) {
                int take = Math.min(lacing[i], left);
                left -= take;
                lacing[i] = take;
            }
        }
        segments = h.segments;
        segment = bodyAt = 0;
        pageGranule = h.granule;
        pageLast = h.last;
        if (h.continued && partial.size() == 0) dropping = true; // its head was lost
        if (!h.continued) { // a continuation should have come; abandon it
            partial.reset();
            dropping = false;
        }
        // The final page's own packets are still returned; only later pages are refused.
        if (h.last) ended = true;
        return true;
    }

    /**
     * Skips one page of this stream's serial, returning its geometry, or {@code null} at the
     * end. The page body is stepped over unread.
     */
    Page skipPage() throws IOException {
        long offset;
        Header h;
        for (;;) {
            offset = in.position();
            h = header();
            if (h == null) return null;
            if (!haveSerial) { serial = h.serial; haveSerial = true; break; }
            if (h.serial == serial) break;
            in.skip(h.bodySize); // chained stream of another serial
        }
        // Packet assembly state is left untouched; only the position and ended change.
        in.skip(h.bodySize);
        if (h.last) ended = true;
        return new Page(offset, h.granule, h.last);
    }

    /** A parsed page header. */
    private record Header(boolean continued, boolean last, long granule, int serial,
                          int segments, int[] lacing, int bodySize) {}

    /** The page header at the stream head, scanning past damage to the next capture pattern. */
    private Header header() throws IOException {
        int matched = 0, skipped = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) return null;
            if (b == "OggS".charAt(matched)) { matched++; continue; }
            // A mismatched 'O' may begin a new pattern, so "OOggS" still matches.
            matched = b == 'O' ? 1 : 0;
            // Only bytes that break the pattern count toward the limit.
            if (++skipped > MAX_RESYNC) throw new IOException("This Ogg file is damaged.");
        }
        // The fixed header after the pattern is 23 bytes: version, type, an 8-byte granule,
        // serial, sequence, checksum and segment count.
        if (in.remaining() < 23) return null; // truncated mid-header; treat as end of stream
        if (in.u8() != 0) throw new IOException("This Ogg file is of a version that is not supported.");
        int type = in.u8();
        // Java evaluates the left read first. An all-ones granule comes out as -1.
        long granule = in.u32le() | in.u32le() << 32; // low word first
        int serialNumber = (int) in.u32le();
        in.u32le();                       // page sequence number
        in.u32le();                       // checksum (not verified)
        int count = in.u8();
        int[] laces = new int[count];
        int size = 0;
        for (int i = 0; i < count; i++) { laces[i] = in.u8(); size += laces[i]; }
        // Once this stream has ended, the first page of another stream ends reading.
        if (haveSerial && (type & 0x02) != 0 && serialNumber != serial && ended) return null;
        // Flag 0x01 marks a continued packet, and 0x04 marks the last page.
        return new Header((type & 0x01) != 0, (type & 0x04) != 0, granule,
                serialNumber, count, laces, size);
    }
}
