package dev.fentenia.internal.sync;

/**
 * A discrete controller. Returns pitch corrections and hard corrections (skip or silence)
 * according to the measured error.
 */
public final class SyncController {

  /** Below this the error is accepted and no correction is made. */
  public static final double DEADBAND_MS = 6;

  /**
   * At most 0.8% faster or slower than normal.
   */
  public static final double MAX_RATE_CHANGE = 0.008;
  /** The rate change is {@code Math.clamp(errorMs / HORIZON_MS, ±MAX_RATE_CHANGE)}. */
  public static final double HORIZON_MS = 4000;
  /** An error above this is corrected at once by skipping content or inserting silence. */
  public static final double HARD_THRESHOLD_MS = 150;
  /** Minimum gap between hard corrections, in ms. */
  public static final long COOLDOWN_MS = 1000;

  /**
   * What to apply to the device due to currently measured drift. At most, only one
   * of the three is different from the neutral value.
   */
  public record Decision(
      /** Playback rate: 1.0 = normal speed. */
      double pitch,
      /** Content to skip, in ms (playback behind). */
      double skipMs,
      /** Silence to insert, in ms (playback ahead). */
      double silenceMs) {

    static final Decision NONE = new Decision(1.0, 0, 0);
  }

  /**
   * The minimum value means the first call never falls inside a cooldown.
   */
  private long cooldownUntilMs = Long.MIN_VALUE;

  /**
   * Decides a correction for the current error, which is positive if playback is ahead of the
   * reference and negative if it is behind.
   *
   * @param localMs local clock (only used for the cooldown between hard corrections)
   */
  public Decision update(double errorMs, long localMs) {
    // The cooldown also blocks rate nudges, not only hard corrections.
    if (localMs < cooldownUntilMs) return Decision.NONE; // still settling after a hard correction
    final double magnitude = Math.abs(errorMs);

    // Checked before the deadband so large errors always get a hard correction.
    if (magnitude > HARD_THRESHOLD_MS) {
      cooldownUntilMs = localMs + COOLDOWN_MS;
      // Either insert silence the size of the error (to wait),
      // or skip content (to catch up).
      return errorMs > 0
          ? new Decision(1.0, 0, errorMs) // playback ahead: wait
          : new Decision(1.0, -errorMs, 0); // playback behind: discard
    }
    if (magnitude <= DEADBAND_MS) return Decision.NONE;

    // Small drift: nudge the playback rate in proportion to the error.
    final double change = Math.clamp(errorMs / HORIZON_MS, -MAX_RATE_CHANGE, MAX_RATE_CHANGE);
    // Positive error (ahead) lowers the rate to slow playback: 20 ms ahead gives 0.995.
    return new Decision(1.0 - change, 0, 0);
  }

  /** Delays the next hard correction by COOLDOWN_MS. */
  public void holdOff(long localMs) {
    cooldownUntilMs = localMs + COOLDOWN_MS;
  }

  /** Clears the cooldown. */
  public void reset() {
    cooldownUntilMs = Long.MIN_VALUE;
  }
}
