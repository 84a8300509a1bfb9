package dev.fentenia.api.acoustics;

/**
 * The frequency bands the model works in: low, mid and high.
 */
public enum Band {
    LOW,
    MID,
    HIGH;

    /** Upper edge of {@link #LOW} in Hz. */
    public static final double LOW_MID_HZ = 150.0;
    /** Upper edge of {@link #MID} in Hz. */
    public static final double MID_HIGH_HZ = 3000.0;

    /**
     * 3; per-band arrays are indexed by ordinal, so they must list LOW, MID, HIGH in this order.
     */
    public static final int COUNT = values().length;
}
