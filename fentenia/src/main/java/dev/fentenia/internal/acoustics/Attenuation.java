package dev.fentenia.internal.acoustics;

/**
 * The distance gain of a source.
 *
 * <p>Full gain up to {@link #REFERENCE_DISTANCE}, inverse-distance beyond it, and a linear fade to silence over the
 * last {@link #FADE_SHARE} of the range.
 */
public final class Attenuation {

	private Attenuation() {
	}

	/** Distance up to which the gain stays at full. */
	public static final double REFERENCE_DISTANCE = 4.0;

	/** The fraction of the range, at its far end, over which the gain fades to silence. */
	public static final double FADE_SHARE = 0.25;

	/** The volume gain of a source at a distance, capped to silence at the range. */
	public static double gain(double distance, double range) {
		// Returns silence at or beyond the range before the fade factor would turn negative; a
		// zero or negative range is always silent.
		if (distance >= range) {
			return 0;
		}
		double curve = distance <= REFERENCE_DISTANCE ? 1 : REFERENCE_DISTANCE / distance;
		// Example with range 40: the fade starts at 30, so at distance 35 the gain is 4/35 × 0.5 ≈
		// 0.057.
		double fadeStart = range * (1 - FADE_SHARE);
		if (distance > fadeStart) {
			curve *= (range - distance) / (range - fadeStart);
		}
		return curve;
	}
}
