package dev.fentenia.internal.acoustics;

/**
 * The listener's acoustic environment, estimated from the world around them: RT60, reverb wet level and damping.
 *
 * <p>Estimated from rays cast around the listener. Over the rays that hit something, the mean distance and mean
 * absorption are computed; the share of rays that hit nothing is the open fraction. The decay time is a Sabine-like
 * {@code 0.161 * (size / 3) / absorbing}, where open space counts as fully absorbing.
 */
public record Room(double rt60, double wet, double damping) {

	/** No reverb at all: what arrives is 1:1, unaltered. */
	public static final Room DEAD = new Room(0.1, 0, 0.5);
	/** Base block absorption, so a fully reflecting enclosure still leaves a finite RT60. */
	private static final double MIN_ABSORPTION = 0.1;
	/** Cap on the estimated decay time. */
	private static final double MAX_RT60 = 5.0;
	/** Ceiling on the reverb wet level. */
	private static final double MAX_WET = 0.45;

	/**
	 * Estimates the room from per-ray hit distances and absorptions.
	 *
	 * @param distances the distance each ray travelled before hitting something, or {@code maxDistance} on a miss
	 * @param absorptions the absorption of the surface each ray hit
	 * @param maxDistance the range that counts as open space
	 */
	public static Room estimate(double[] distances, double[] absorptions, double maxDistance) {
		int rays = distances.length;
		int hits = 0;
		double distanceSum = 0, absorptionSum = 0;
		for (int i = 0; i < rays; i++) {
			// Misses and NaN distances count toward the open fraction but stay out of both means.
			if (distances[i] >= maxDistance || Double.isNaN(distances[i])) {
				continue;
			}
			hits++;
			distanceSum += distances[i];
			absorptionSum += absorptions[i];
		}
		// No hits, including an empty ray array, gives DEAD and avoids dividing by zero hits.
		if (hits == 0) {
			return DEAD;
		}

		double open = 1 - (double) hits / rays;
		// The floors on size and absorption keep the decay time finite and above zero.
		double size = Math.max(1, distanceSum / hits);
		double surface = Math.max(MIN_ABSORPTION, absorptionSum / hits);
		double absorbing = open + (1 - open) * surface;

		// Example: 24 rays, 18 hits, mean distance 6, absorption 0.2 gives open 0.25, absorbing
		// 0.4, rt60 ≈ 0.81 s and wet ≈ 0.14.
		double rt60 = Math.clamp(0.161 * (size / 3) / absorbing, 0.1, MAX_RT60);
		double wet = MAX_WET * (1 - open) * (1 - open) * Math.min(1, 0.3 + rt60 / 3);
		double damping = Math.clamp(0.2 + surface * 0.8, 0.2, 0.9);
		return new Room(rt60, wet, damping);
	}

	/** Linear blend from {@code from} toward {@code to} by {@code t}. */
	public static Room blend(Room from, Room to, double t) {
		// t is not clamped, so values outside 0..1 extrapolate.
		return new Room(
			from.rt60 + (to.rt60 - from.rt60) * t,
			from.wet + (to.wet - from.wet) * t,
			from.damping + (to.damping - from.damping) * t);
	}
}
