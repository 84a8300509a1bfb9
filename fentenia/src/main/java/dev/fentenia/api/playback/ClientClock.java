/*
 * Estimates the offset from local monotonic milliseconds to the server clock using ping replies.
 * Only round trips within 20 ms of the best seen are accepted, and each one moves the offset by at
 * most 2 ms.
 */
package dev.fentenia.api.playback;

/** Estimates the server wall clock of this client without treating packet jitter as drift. */
public final class ClientClock {
    private double offset;
    private long bestRtt = Long.MAX_VALUE;
    private boolean ready;

    public static long local() {
        return System.nanoTime() / 1_000_000L;
    }

    public void receive(long sent, long server) {
        long now = local();
        long rtt = now - sent;
        // Round trips that are negative or longer than five seconds are discarded.
        if (rtt < 0 || rtt > 5_000) return;
        // Assumes the server stamped the reply at the midpoint of the trip. For example, sent
        // 1000, now 1040 and server 5020 give an offset target of 4000.
        double target = server - (sent + now) / 2.0;
        if (!ready) {
            offset = target;
            ready = true;
        } else if (rtt <= bestRtt + 20) {
            offset += Math.clamp(target - offset, -2.0, 2.0);
        }
        bestRtt = Math.min(bestRtt, rtt);
    }

    public boolean ready() {
        return ready;
    }

    public long now() {
        return (long) (local() + offset);
    }

    public double serverTimeAt(long localMs) {
        return localMs + offset;
    }

    public void reset() {
        ready = false;
        bestRtt = Long.MAX_VALUE;
        offset = 0.0;
    }
}
