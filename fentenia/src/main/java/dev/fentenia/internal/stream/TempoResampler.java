package dev.fentenia.internal.stream;

/**
 * Changes tempo by varying playback speed.
 *
 * <p>Uses linear interpolation between input frames to produce output frames at a variable rate
 * corresponding to the desired tempo.
 */
public final class TempoResampler {
  /** Receives the resampled stereo frames. */
  @FunctionalInterface
  public interface Sink {
    void write(short left, short right) throws InterruptedException;
  }

  private double speed;
  private long inputSamples;
  private double nextOutput;
  private short previousLeft;
  private short previousRight;

  /** Creates a resampler. */
  public TempoResampler(double speed) {
    speed(speed);
  }

  /**
   * Changes the playback speed; it applies from the next output frame on.
   *
   * @param speed speed rate (from 0.5 to 2.0)
   */
  public void speed(double speed) {
    if (!Double.isFinite(speed) || speed < 0.5 || speed > 2.0) {
      throw new IllegalArgumentException("Tempo must be between 50% and 200%.");
    }
    this.speed = speed;
  }

  /**
   * Processes a new input frame, writing every output frame that falls between the previous input
   * frame and this one, linearly interpolated.
   */
  public void process(short left, short right, Sink sink) throws InterruptedException {
    long index = inputSamples++;
    while (nextOutput <= index) {
      // The first input frame has no predecessor, so it is output as is. Otherwise nextOutput lies
      // in (index - 1, index], so the fraction is in (0, 1]. For example, index 3 with nextOutput
      // 2.5 gives 0.5.
      final double fraction = index == 0 ? 1.0 : nextOutput - (index - 1);
      final short outLeft = (short) Math.round((previousLeft + (left - previousLeft) * fraction));
      final short outRight =
          (short) Math.round((previousRight + (right - previousRight) * fraction));
      sink.write(outLeft, outRight);
      // A speed above 1 steps past input frames faster. At 2.0 there is one output frame per two
      // input frames; at 0.5 each input frame yields two.
      nextOutput += speed;
    }
    previousLeft = left;
    previousRight = right;
  }

  /** Flushes the remaining output frames by repeating the last input frame. */
  public void finish(Sink sink) throws InterruptedException {
    // Output positions below inputSamples still have no later input frame, so they repeat the last
    // one.
    while (nextOutput < inputSamples) {
      sink.write(previousLeft, previousRight);
      nextOutput += speed;
    }
  }
}
