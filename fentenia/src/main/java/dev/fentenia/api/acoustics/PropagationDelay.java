package dev.fentenia.api.acoustics;

/** Speed-of-sound acoustic delay represented at a real Minecraft distance scale. */
public final class PropagationDelay {
    public static final double SPEED_OF_SOUND = 343.0;
    public static final double MAX_DELAY_MS = 700.0;
    public static final double MAX_STEP_MS = 0.35;

    private PropagationDelay() {
    }

    public static double delayMs(double distanceBlocks) {
        // One block counts as one metre, so 34.3 blocks gives 100 ms. Negative distances give 0,
        // and the 700 ms cap is reached at about 240 blocks.
        return Math.clamp(distanceBlocks / SPEED_OF_SOUND * 1000.0, 0.0, MAX_DELAY_MS);
    }

    public static double blocksFor(double ms) {
        return ms / 1000.0 * SPEED_OF_SOUND;
    }

    /** Moves the current delay toward a changing target by at most MAX_STEP_MS per call. */
    public static double follow(double current, double target) {
        // Limiting the step keeps the delay line from jumping when the distance changes. Current
        // 10.0 and target 12.0 give 10.35.
        return current + Math.clamp(target - current, -MAX_STEP_MS, MAX_STEP_MS);
    }
}
