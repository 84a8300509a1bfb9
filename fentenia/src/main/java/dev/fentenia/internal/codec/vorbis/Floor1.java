package dev.fentenia.internal.codec.vorbis;

import java.io.IOException;
import java.util.Arrays;

/**
 * Floor type 1: a piecewise linear spectral envelope. The x places of its points
 * come from the setup header, their y values from each audio packet.
 */
final class Floor1 {

    /** The y value range for each multiplier. */
    private static final int[] RANGES = {256, 128, 86, 64};

    /**
     * Amplitudes for the 256 floor steps, from about -140 dB up to 0 dB in steps of
     * 0.546875 dB.
     */
    private static final float[] DB = new float[256];

    static {
        for (int i = 0; i < DB.length; i++)
            DB[i] = (float) Math.pow(10, (-140 + 0.546875 * (i + 1)) / 20);
    }

    private final int[] partitionClass;
    private final int[] classDimensions, classSubclasses, classMasterbook;
    private final int[][] subclassBooks;     // -1: no contribution
    private final int multiplier, range;
    private final int[] x;                   // point places, x[0] = 0 and x[1] = 1 << rangeBits
    private final int[] sorted;              // point indices, sorted by place
    private final int[] lowNeighbour, highNeighbour;
    private final Codebook[] books;

    Floor1(VorbisBits in, Codebook[] books) throws IOException {
        this.books = books;
        int partitions = in.read(5);
        partitionClass = new int[partitions];
        int maximumClass = -1;
        for (int i = 0; i < partitions; i++) {
            partitionClass[i] = in.read(4);
            maximumClass = Math.max(maximumClass, partitionClass[i]);
        }
        classDimensions = new int[maximumClass + 1];
        classSubclasses = new int[maximumClass + 1];
        classMasterbook = new int[maximumClass + 1];
        subclassBooks = new int[maximumClass + 1][];
        for (int c = 0; c <= maximumClass; c++) {
            classDimensions[c] = in.read(3) + 1;
            classSubclasses[c] = in.read(2);
            if (classSubclasses[c] != 0) {
                classMasterbook[c] = in.read(8);
                if (classMasterbook[c] >= books.length)
                    throw new IOException("This Vorbis file has a damaged floor.");
            }
            subclassBooks[c] = new int[1 << classSubclasses[c]];
            for (int j = 0; j < subclassBooks[c].length; j++) {
                // A stored 0 means no book and becomes -1.
                subclassBooks[c][j] = in.read(8) - 1;
                if (subclassBooks[c][j] >= books.length)
                    throw new IOException("This Vorbis file has a damaged floor.");
            }
        }
        multiplier = in.read(2) + 1;
        range = RANGES[multiplier - 1];
        int rangeBits = in.read(4);
        int count = 2;
        for (int p : partitionClass) count += classDimensions[p];
        if (count > 65) // two implied edge points plus at most 63
            throw new IOException("This Vorbis file has a floor with too many points.");
        x = new int[count];
        // x[0] stays 0 and x[1] is the right edge, e.g. 1024 for 10 range bits.
        x[1] = 1 << rangeBits;
        int next = 2;
        for (int p : partitionClass)
            for (int j = 0; j < classDimensions[p]; j++) x[next++] = in.read(rangeBits);
        if (in.eop()) throw new IOException("This Vorbis file has a damaged floor.");

        var order = new Integer[count];
        for (int i = 0; i < count; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Integer.compare(x[a], x[b]));
        sorted = new int[count];
        for (int i = 0; i < count; i++) sorted[i] = order[i];
        // Two points in one place leave the curve undefined.
        for (int i = 1; i < count; i++)
            if (x[sorted[i]] == x[sorted[i - 1]])
                throw new IOException("This Vorbis file has a floor with two points in one place.");

        // Nearest lower and higher neighbours among the earlier points, by place.
        lowNeighbour = new int[count];
        highNeighbour = new int[count];
        // Neighbours come only from earlier points, so points 0 and 1 always bound the search.
        for (int i = 2; i < count; i++) {
            int low = 0, high = 1;
            for (int j = 0; j < i; j++) {
                if (x[j] < x[i] && x[j] > x[low]) low = j;
                if (x[j] > x[i] && x[j] < x[high]) high = j;
            }
            lowNeighbour[i] = low;
            highNeighbour[i] = high;
        }
    }

    /**
     * Reads this packet's y values, or returns false if the floor is unused in this
     * window or the packet runs out.
     *
     * @param y receives the packet's y values, one per point
     */
    boolean read(VorbisBits in, int[] y) {
        if (!in.flag()) return false; // no significant signal in this window
        // E.g. range 256 needs 8 bits per edge value, range 86 needs 7.
        int bits = VorbisBits.ilog(range - 1);
        y[0] = in.read(bits);
        y[1] = in.read(bits);
        int offset = 2;
        for (int partition : partitionClass) {
            int dimensions = classDimensions[partition];
            int subBits = classSubclasses[partition];
            // The master book's entry packs one subclass per dimension, lowest bits first.
            int mask = (1 << subBits) - 1;
            int value = 0;
            if (subBits > 0) {
                value = books[classMasterbook[partition]].decode(in);
                if (value < 0) return false;
            }
            for (int j = 0; j < dimensions; j++) {
                int book = subclassBooks[partition][value & mask];
                value >>= subBits;
                if (book >= 0) {
                    int entry = books[book].decode(in);
                    if (entry < 0) return false;
                    y[offset + j] = entry;
                } else {
                    y[offset + j] = 0;
                }
            }
            offset += dimensions;
        }
        return !in.eop();
    }

    /** Turns the read y values into final ones and draws the curve into out[0..half). */
    void curve(int[] y, float[] out, int half, int[] finalY, boolean[] step2) {
        int count = x.length;
        finalY[0] = y[0];
        finalY[1] = y[1];
        step2[1] = true;
        step2[0] = true;
        for (int i = 2; i < count; i++) {
            int low = lowNeighbour[i], high = highNeighbour[i];
            int predicted = predict(x[low], finalY[low], x[high], finalY[high], x[i]);
            int value = y[i];
            // Twice the distance from the prediction to the nearer edge of the range, e.g.
            // predicted 100 with range 256 leaves 200.
            int room = 2 * Math.min(range - predicted, predicted);
            if (value != 0) {
                step2[i] = true;
                step2[high] = true;
                step2[low] = true;
                if (value >= room) {
                    finalY[i] = range - predicted > predicted ? value - predicted + predicted
                                                              : predicted - value + range - predicted - 1;
                } else {
                    // Below the room odd values step down and even ones up, e.g. predicted 100
                    // gives 98 for 3 and 102 for 4.
                    finalY[i] = (value & 1) != 0 ? predicted - ((value + 1) >> 1)
                                                 : predicted + (value >> 1);
                }
            } else {
                // A zero keeps the prediction and the point is left out of the drawing.
                step2[i] = false;
                finalY[i] = predicted;
            }
        }
        // Draw lines between the used points in place order.
        int hx = 0, lx = 0, hy = 0;
        int ly = clamp(finalY[sorted[0]] * multiplier);
        for (int i = 1; i < count; i++) {
            int point = sorted[i];
            if (!step2[point]) continue;
            // Scaled values are clamped into the 256 entry DB table.
            hy = clamp(finalY[point] * multiplier);
            hx = x[point];
            line(lx, ly, hx, hy, out, half);
            lx = hx;
            ly = hy;
        }
        // The last point's value holds up to the end.
        for (int i = hx; i < half; i++) out[i] = DB[ly];
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /** The floor's integer prediction at x on the line between two points. */
    private static int predict(int x0, int y0, int x1, int y1, int x) {
        int dy = y1 - y0;
        int adx = x1 - x0;
        // Integer division truncates, e.g. from (0, 10) to (8, 13) at x 3 gives 11.
        int off = Math.abs(dy) * (x - x0) / adx;
        return dy < 0 ? y0 - off : y0 + off;
    }

    /**
     * Bresenham line between two points, written into out[x0..x1) as far as it lies
     * below half.
     */
    private static void line(int x0, int y0, int x1, int y1, float[] out, int half) {
        int dy = y1 - y0;
        int adx = x1 - x0;
        // A zero-width span draws nothing.
        if (adx <= 0) return;
        int ady = Math.abs(dy);
        // The whole step per x goes into base; ady keeps only the remainder the error term spreads
        // out.
        int base = dy / adx;
        int sy = dy < 0 ? base - 1 : base + 1;
        ady -= Math.abs(base) * adx;
        int x = x0;
        int y = y0;
        int err = 0;
        if (x < half) out[x] = DB[y];
        while (++x < x1) {
            err += ady;
            if (err >= adx) {
                err -= adx;
                y += sy;
            } else {
                y += base;
            }
            if (x < half) out[x] = DB[clamp(y)];
        }
    }

    /** The number of floor points, the size the y array for read needs. */
    int points() {
        return x.length;
    }
}
