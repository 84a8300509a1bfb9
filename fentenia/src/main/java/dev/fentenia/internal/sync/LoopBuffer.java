package dev.fentenia.internal.sync;

/**
 * A recorded loop: a fixed array of PCM frames anchored to a span of the conductor's clock.
 *
 * <p>The model is the same as {@link AudioQueue} but on a circular basis: the slot of each frame
 * is fixed, so what arrives for {@code dueMs} is played at exactly that moment of every round.
 */
public final class LoopBuffer {

  public static final int RATE = 44100;

  private final int channels;
  private final double startMs;
  private final double endMs;
  private final int frames;
  private final float[] data;
  private int coveredTo;

  /** Allocates a silent loop covering conductor time [{@code startMs}, {@code endMs}). */
  public LoopBuffer(int channels, double startMs, double endMs) {
    if (endMs <= startMs) throw new IllegalArgumentException("empty loop");
    this.channels = channels;
    this.startMs = startMs;
    this.endMs = endMs;
    // Rounded to whole frames: 1000 ms is 44100 frames. A span under half a frame gives 0.
    this.frames = (int) Math.round((endMs - startMs) * RATE / 1000d);
    this.data = new float[frames * channels];
  }

  public int frames() {
    return frames;
  }

  public double startMs() {
    return startMs;
  }

  public double endMs() {
    return endMs;
  }

  /** Conductor moment where {@code frame} sits. */
  public double positionOf(int frame) {
    return startMs + frame * 1000d / RATE;
  }

  /** The frame that a conductor moment maps to within the loop, wrapped around its length. */
  public int frameAt(double positionMs) {
    double length = endMs - startMs;
    // Java's % keeps the dividend's sign, so earlier moments come out negative. With start 0 and
    // length 1000, -250 becomes 750.
    double inside = (positionMs - startMs) % length;
    if (inside < 0) inside += length;
    // Rounding near the end can give frames itself, which would be out of range.
    return Math.min(frames - 1, (int) Math.round(inside * RATE / 1000d));
  }

  /**
   * Writes frames that are audible from {@code dueMs}. Overlapping parts are overwritten, so
   * repeated data is harmless.
   */
  public void add(float[] samples, double dueMs) {
    final int count = samples.length / channels;
    // Data starting before the loop gives a negative first; its leading frames are skipped via
    // from - first.
    final long first = Math.round((dueMs - startMs) * RATE / 1000d);
    final long from = Math.max(0, first);
    final long to = Math.min(frames, first + count);
    if (to <= from) return;
    System.arraycopy(
        samples,
        (int) (from - first) * channels,
        data,
        (int) from * channels,
        (int) (to - from) * channels);
    // coveredTo only counts the contiguous prefix from frame 0. A write starting past it leaves a
    // gap and does not advance it.
    if (from <= coveredTo) coveredTo = (int) Math.max(coveredTo, to);
  }

  /** True once the loop has been filled contiguously from its start to its end. */
  public boolean complete() {
    return coveredTo >= frames;
  }

  public double coverage() {
    // Guards the zero-frame loop, treated as fully covered.
    return frames == 0 ? 1 : (double) coveredTo / frames;
  }

  /** Copies {@code max} frames starting at {@code fromFrame} (clamped to the loop's end). */
  public float[] slice(int fromFrame, int max) {
    // A start past the end yields an empty array.
    final int from = Math.clamp(fromFrame, 0, frames);
    final int count = Math.max(0, Math.min(max, frames - from));
    final float[] out = new float[count * channels];
    System.arraycopy(data, from * channels, out, 0, out.length);
    return out;
  }
}
