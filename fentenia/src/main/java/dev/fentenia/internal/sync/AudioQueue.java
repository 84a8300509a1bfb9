package dev.fentenia.internal.sync;

import java.util.ArrayDeque;

/**
 * PCM frames at 44.1 kHz, interleaved per channel, with a real-world moment (in ms) per buffer.
 *
 * <p>Each buffer is audible from its moment on, and time moves one frame at a time: 1/44.1 ms per
 * frame at unitary speed. Frozen buffers (planned silence) keep a single moment for all their
 * frames.
 */
public final class AudioQueue {

  public static final int RATE = 44100;
  /** Duration of a single frame, in milliseconds. */
  private static final double MS_PER_FRAME = 1000d / RATE;
  /** Length of the silence block handed out when the queue runs dry while kept alive. */
  private static final int UNDERRUN_FRAMES = RATE / 50;

  /** A waited or half-read write: audible from {@code dueMs}, advancing one frame per step. */
  private record Content(float[] samples, int channels, double dueMs, boolean frozen) {
    int frames() {
      // Integer division drops a trailing partial frame.
      return samples.length / channels;
    }
  }

  /** What a frame buffer carries into the device: which content-frame moments it covers. */
  private record Entry(long startFrame, int frames, double dueMs, boolean frozen) {}

  /**
   * One reading: the content moment audible at {@code localMs}, and the number of frames played
   * so far.
   */
  public record Measurement(double audibleDueMs, long localMs, long playedFrames) {}

  private final int channels;
  private final ArrayDeque<Content> waiting = new ArrayDeque<>();
  private Content current;
  private int currentOffset;

  private final ArrayDeque<Entry> handed = new ArrayDeque<>();
  private long handedBuffers;
  private long removedBuffers;
  private long handedFrames;
  /**
   * Stays NaN until the first buffer is handed out. Until then, keep-alive silence and front
   * silence have no moment to anchor to.
   */
  private double lastEndDue = Double.NaN;

  /** When set, an empty queue hands out silence instead of nothing. */
  private boolean keepAlive;

  private Measurement measurement;

  /** Creates a stereo queue. */
  public AudioQueue() {
    this(2);
  }

  public AudioQueue(int channels) {
    if (channels < 1) throw new IllegalArgumentException("channels");
    this.channels = channels;
  }

  public int channels() {
    return channels;
  }

  /** Whether an empty queue keeps handing out silence after the last released buffer. */
  public synchronized void keepAlive(boolean value) {
    keepAlive = value;
  }

  /** Append a block of interleaved frames audible from {@code dueMs}. */
  public synchronized void offer(float[] samples, double dueMs) {
    // A block shorter than one frame would have zero frames.
    if (samples.length < channels) return;
    waiting.addLast(new Content(samples, channels, dueMs, false));
  }

  /** Frames pending on behalf of the device (current remnant included). */
  public synchronized int bufferedFrames() {
    int total = current == null ? 0 : current.frames() - currentOffset;
    for (Content c : waiting) total += c.frames();
    return total;
  }

  /** Real-world moment audible at the head of the queue, or {@code NaN} if there is none. */
  public synchronized double nextDue() {
    if (current != null) return dueAt(current, currentOffset);
    Content head = waiting.peekFirst();
    return head == null ? Double.NaN : head.dueMs;
  }

  /**
   * End of the last buffer released to the device, in ms in real time. {@code NaN} before the first
   * release.
   */
  public synchronized double lastEndDue() {
    return lastEndDue;
  }

  // ── time ↔ frames
  // ───────────────────────────────────────────────────────

  private static double dueAt(Content c, int frameOffset) {
    // A non-frozen block advances with each frame: offset 441 is dueMs + 10 ms. A frozen one keeps
    // dueMs for every frame.
    return c.frozen ? c.dueMs : c.dueMs + frameOffset * MS_PER_FRAME;
  }

  /** Returns what is left in the open content to the head, with its moments recalculated. */
  private void releaseCurrent() {
    // Edits act on the waiting deque. The half-read block must go back to its head first, starting
    // at the moment of its first unread frame.
    if (current == null) return;
    final int remaining = current.frames() - currentOffset;
    if (remaining > 0) {
      final float[] rest = new float[remaining * channels];
      System.arraycopy(current.samples, currentOffset * channels, rest, 0, rest.length);
      waiting.addFirst(new Content(rest, channels, dueAt(current, currentOffset), current.frozen));
    }
    current = null;
    currentOffset = 0;
  }

  // ── editing
  // ─────────────────────────────────────────────────────────────

  /** Adds exactly {@code frames} of silence ahead of the first buffer. */
  public synchronized void pushFrontSilence(int frames) {
    if (frames <= 0) return;
    releaseCurrent();
    final Content head = waiting.peekFirst();
    // With nothing waiting, the silence starts where the last released buffer ended, or at 0 if
    // none was released yet.
    final double due = head != null ? head.dueMs : lastEndDue;
    waiting.addFirst(
        new Content(
            new float[frames * channels], channels, Double.isNaN(due) ? 0 : due, true));
  }

  /** Discards up to {@code frames} from the head. It returns the number actually removed. */
  public synchronized int dropFront(int frames) {
    releaseCurrent();
    int dropped = 0;
    while (dropped < frames) {
      final Content head = waiting.peekFirst();
      if (head == null) break;
      // A partly dropped block keeps its rest, moved later by the dropped frames: 441 dropped
      // frames add 10 ms.
      final int take = Math.min(frames - dropped, head.frames());
      waiting.pollFirst();
      if (take < head.frames()) {
        final float[] rest = new float[(head.frames() - take) * channels];
        System.arraycopy(head.samples, take * channels, rest, 0, rest.length);
        waiting.addFirst(
            new Content(
                rest,
                channels,
                head.frozen ? head.dueMs : head.dueMs + take * MS_PER_FRAME,
                head.frozen));
      }
      dropped += take;
    }
    return dropped;
  }

  /** Discards from the tail everything from {@code realTimeMs} onwards. Returns frames removed. */
  public synchronized int dropBack(double realTimeMs) {
    int removed = 0;
    while (!waiting.isEmpty()) {
      final Content tail = waiting.peekLast();
      // Trimming stops at a frozen tail, so content queued before it is kept as well.
      if (tail.frozen) break; // planned silence is never trimmed
      // The whole block is at or after the cut; the loop goes on with the block before it.
      if (tail.dueMs >= realTimeMs) {
        waiting.pollLast();
        removed += tail.frames();
        continue;
      }
      final double end = tail.dueMs + tail.frames() * MS_PER_FRAME;
      if (end <= realTimeMs) break;
      // This keeps only frames that start before the cut. 5 ms into a block is 220.5 frames,
      // floored to 220.
      final int keep = (int) Math.floor((realTimeMs - tail.dueMs) / MS_PER_FRAME);
      waiting.pollLast();
      removed += tail.frames() - keep;
      if (keep > 0) {
        final float[] head = new float[keep * channels];
        System.arraycopy(tail.samples, 0, head, 0, head.length);
        waiting.addLast(new Content(head, channels, tail.dueMs, false));
      }
      break;
    }
    return removed;
  }

  /** Discards all waiting content. It returns the number of frames removed. */
  public synchronized int dropWaiting() {
    // The half-read block in current is not waiting and keeps playing.
    int removed = 0;
    for (Content content : waiting) removed += content.frames();
    waiting.clear();
    return removed;
  }

  // ── reading ─────────────────────────────────────────────────────────────

  /**
   * Up to {@code maxFrames} interleaved frames for the writing thread; {@code null} if the queue is
   * empty and not kept alive.
   */
  public synchronized float[] read(int maxFrames) {
    if (current == null) {
      current = waiting.pollFirst();
      currentOffset = 0;
    }
    if (current == null) {
      // keep the clock running with a block of silence at the last released moment
      if (!keepAlive || Double.isNaN(lastEndDue)) return null;
      return record(
          new Content(new float[UNDERRUN_FRAMES * channels], channels, lastEndDue, true),
          0,
          UNDERRUN_FRAMES);
    }
    final int frames = Math.min(maxFrames, current.frames() - currentOffset);
    final float[] out = record(current, currentOffset, frames);
    currentOffset += frames;
    if (currentOffset >= current.frames()) {
      current = null;
      currentOffset = 0;
    }
    return out;
  }

  /** Copies out the frames and records which moments they cover for later measurements. */
  private float[] record(Content source, int offset, int frames) {
    final float[] out = new float[frames * channels];
    System.arraycopy(source.samples, offset * channels, out, 0, out.length);
    double due = dueAt(source, offset);
    // startFrame counts every frame ever handed out. This lets measure() locate the played
    // position across buffers.
    handed.addLast(new Entry(handedFrames, frames, due, source.frozen));
    handedFrames += frames;
    handedBuffers++;
    // A frozen buffer leaves the end at its own moment, so silence never moves the clock forward.
    lastEndDue = source.frozen ? due : due + frames * MS_PER_FRAME;
    return out;
  }

  // ── the clock (flow side) ────────────────────────────────────────────────

  /**
   * Notes the moment currently being heard. {@code queuedBuffers} is the number of handed buffers
   * still queued at the device; {@code sampleOffset} is the frames played within the oldest of
   * them.
   */
  public synchronized void measure(
      int queuedBuffers, long sampleOffset, boolean playing, long localMs) {
    // The device has finished every handed buffer it no longer holds. Their entries leave in the
    // same order; removedBuffers counts them over the queue's life.
    final long dropped = Math.max(0, handedBuffers - queuedBuffers);
    while (removedBuffers < dropped && !handed.isEmpty()) {
      handed.pollFirst();
      removedBuffers++;
    }
    if (!playing || handed.isEmpty()) {
      measurement = null;
      return;
    }
    // An offset past the oldest entry is resolved by the loop into a later entry.
    final long played = handed.peekFirst().startFrame + sampleOffset;
    for (Entry e : handed) {
      if (played < e.startFrame + e.frames) {
        final double due = e.frozen ? e.dueMs : e.dueMs + (played - e.startFrame) * MS_PER_FRAME;
        measurement = new Measurement(due, localMs, played);
        return;
      }
    }
    // The played position lies beyond everything handed out, so there is no reading.
    measurement = null;
  }

  /** The latest reading, or {@code null} if there is none. */
  public synchronized Measurement measurement() {
    return measurement;
  }

  /** Discards all content. */
  public synchronized void clear() {
    waiting.clear();
    current = null;
    currentOffset = 0;
    handed.clear();
    // every buffer handed so far counts as consumed
    removedBuffers = handedBuffers;
    measurement = null;
  }
}
