/*
 * Maps server wall-clock time to track position at a permille rate. An optional loop window
 * applies only when loopEnd exceeds loopStart. `positionAt` projects linearly from the anchor and
 * folds positions past the loop end back into the window. `serverTimeAt` inverts the unwrapped
 * mapping, and `followedBy` anchors a successor track at the moment this one reaches its duration.
 */
package dev.fentenia.api.playback;

/** Server wall-clock mapping for a track currently moving at a positive speed. */
public record TrackClock(long anchorServerMs, long anchorPositionMs, int ratePermille,
                         long loopStartMs, long loopEndMs) {
    public static final int NORMAL = 1000;

    public TrackClock(long anchorServerMs, long anchorPositionMs, int ratePermille) {
        this(anchorServerMs, anchorPositionMs, ratePermille, 0L, 0L);
    }

    public double rate() {
        return ratePermille / 1000.0;
    }

    public boolean looping() {
        return loopEndMs > loopStartMs;
    }

    public long loopLengthMs() {
        return looping() ? loopEndMs - loopStartMs : 0L;
    }

    public double unwrappedAt(double serverMs) {
        // Example: an anchor at server time 10000, position 2000 and rate 1500 gives position 2000
        // + 2000 × 1.5 = 5000 at server time 12000.
        return anchorPositionMs + (serverMs - anchorServerMs) * ratePermille / 1000.0;
    }

    public double positionAt(double serverMs) {
        double position = unwrappedAt(serverMs);
        if (looping() && position >= loopEndMs) {
            // Example: with a loop from 1000 to 5000, an unwrapped position of 6500 becomes 1000 +
            // 5500 % 4000 = 2500.
            position = loopStartMs + (position - loopStartMs) % loopLengthMs();
        }
        return position;
    }

    public double serverTimeAt(double positionMs) {
        return anchorServerMs + (positionMs - anchorPositionMs) * 1000.0 / ratePermille;
    }

    /** The successor starts at position zero without a loop. */
    public TrackClock followedBy(long durationMs) {
        return new TrackClock(Math.round(serverTimeAt(durationMs)), 0L, ratePermille);
    }

    /** Chooses the equivalent wrapped difference that is closest to zero. */
    public double wrapDifference(double difference) {
        if (!looping()) return difference;
        double length = loopLengthMs();
        double wrapped = difference % length;
        // Example: with a loop length of 4000, a difference of 3000 becomes −1000, the shorter way
        // round the loop.
        if (wrapped > length / 2.0) wrapped -= length;
        else if (wrapped < -length / 2.0) wrapped += length;
        return wrapped;
    }
}
